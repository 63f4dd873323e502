#!/usr/bin/env bash
# Starts the local chat server: a self-signed certificate for "localhost", a Java truststore
# holding it (the pom's surefire argLine points the tests at it), then prosody in the background.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
work=/tmp/kronos-prosody
"$here/stop.sh"
if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
    echo "port 5222 is taken by another server (a packaged prosody? service prosody stop)" >&2
    exit 1
fi
rm -rf "$work"
mkdir -p "$work/data"
openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj /CN=localhost \
    -addext subjectAltName=DNS:localhost \
    -keyout "$work/localhost.key" -out "$work/localhost.crt" 2>/dev/null
keytool -importcert -noprompt -alias localhost -file "$work/localhost.crt" \
    -keystore "$work/truststore.p12" -storetype pkcs12 -storepass changeit >/dev/null 2>&1
PROSODY_WORK="$work" PROSODY_MODULES="$here/modules" prosody --config "$here/prosody.cfg.lua" -D
for _ in $(seq 1 50); do
    if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
        echo "prosody is up on localhost:5222"
        exit 0
    fi
    sleep 0.2
done
echo "prosody did not answer on port 5222" >&2
cat "$work/prosody.log" >&2 || true
exit 1
