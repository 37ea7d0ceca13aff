#!/usr/bin/env bash
# Stops the stub started by stubs/start.sh (the process in stubs/.run/stub.pid), if it is running.
set -euo pipefail
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
PIDFILE="$DIR/.run/stub.pid"
[ -f "$PIDFILE" ] || exit 0
PID="$(cat "$PIDFILE")"
# Only stop it if that pid is still our StubServer (the pid may have been reused).
if [ -n "$PID" ] && ps -p "$PID" -o args= 2>/dev/null | grep -q "StubServer.java"; then
  kill "$PID"
  for _ in $(seq 1 50); do kill -0 "$PID" 2>/dev/null || break; sleep 0.2; done
  kill -0 "$PID" 2>/dev/null && kill -9 "$PID"
  echo "stub stopped (pid $PID)"
fi
rm -f "$PIDFILE"
