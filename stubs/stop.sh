#!/usr/bin/env bash
# Stops the stand-ins started by stubs/start.sh, by the pid it wrote to target/stubs/pid.
set -euo pipefail
cd "$(dirname "$0")/.."
PIDFILE=target/stubs/pid
if [ ! -f "$PIDFILE" ]; then
  echo "stubs not running (no $PIDFILE)"
  exit 0
fi
PID=$(cat "$PIDFILE")
if grep -qs Stubs "/proc/$PID/cmdline" && kill "$PID"; then
  for _ in $(seq 1 50); do kill -0 "$PID" 2>/dev/null || break; sleep 0.1; done
  echo "stubs stopped (pid $PID)"
else
  echo "stubs were not running (stale pid $PID)"
fi
rm -f "$PIDFILE"
