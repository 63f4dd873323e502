#!/usr/bin/env bash
# Stops the chat server that start.sh started (by the pid it wrote); nothing to do if none runs.
set -euo pipefail
pidfile=/tmp/kronos-prosody/prosody.pid
[ -s "$pidfile" ] || exit 0
pid=$(cat "$pidfile")
kill "$pid" 2>/dev/null || exit 0
for _ in $(seq 1 50); do
    kill -0 "$pid" 2>/dev/null || { rm -f "$pidfile"; exit 0; }
    sleep 0.2
done
echo "prosody ($pid) did not stop" >&2
exit 1
