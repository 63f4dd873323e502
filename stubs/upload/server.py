#!/usr/bin/env python3
# Stand-in for the app's file upload and fetch service (utils/upload/FileUploader and the links
# network/FileTransferSender sends): POST /upload/ takes a multipart form of "sender", "key" and
# "file" and keeps the file; GET /fetch?sender=..&key=..&file=.. gives it back.
# Usage: server.py [port [folder]], default 8765 and /tmp/kronos-upload.
import email.parser
import email.policy
import os
import sys
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
from urllib.parse import parse_qs, urlparse

FOLDER = sys.argv[2] if len(sys.argv) > 2 else "/tmp/kronos-upload"


def stored(sender, key, name):
    parts = [os.path.basename(p) for p in (sender, key, name)]
    if not all(parts) or any(p in (".", "..") for p in parts):
        return None
    return os.path.join(FOLDER, *parts)


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if urlparse(self.path).path.rstrip("/") != "/upload":
            return self.send_error(404)
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        head = b"Content-Type: " + self.headers.get("Content-Type", "").encode() + b"\r\n\r\n"
        form = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(head + body)
        fields, data, name = {}, None, None
        for part in form.iter_parts():
            if part.get_filename():
                name, data = part.get_filename(), part.get_payload(decode=True)
            else:
                fields[part.get_param("name", header="content-disposition")] = part.get_content().strip()
        path = stored(fields.get("sender", ""), fields.get("key", ""), name or "")
        if path is None or data is None:
            return self.send_error(400)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "wb") as out:
            out.write(data)
        self.send_response(200)
        self.send_header("Content-Length", "0")
        self.end_headers()

    def do_GET(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        path = stored(*(query.get(k, [""])[0] for k in ("sender", "key", "file")))
        if url.path != "/fetch" or path is None or not os.path.isfile(path):
            return self.send_error(404)
        with open(path, "rb") as f:
            data = f.read()
        self.send_response(200)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    ThreadingHTTPServer(("localhost", int(sys.argv[1]) if len(sys.argv) > 1 else 8765), Handler).serve_forever()
