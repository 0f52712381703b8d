#!/usr/bin/env bash
# Serves stubs/server, the stand-in for the app's content servers (config storage, default data, collections, apps, ringtone audio, action counter), on localhost:8765.
#
# Usage:
#   stubs/serve.sh              serve in the foreground
#   stubs/serve.sh CMD ARGS...  start the server in the background, wait until it
#                               answers, run CMD, stop the server, exit with CMD's code
set -u

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
ROOT="$HERE/server"
PORT=8765

serve() {
  exec python3 -m http.server "$PORT" --bind 127.0.0.1 --directory "$ROOT" >/dev/null 2>&1
}

if [ "$#" -eq 0 ]; then
  echo "Serving $ROOT on http://127.0.0.1:$PORT/" >&2
  serve
fi

python3 -m http.server "$PORT" --bind 127.0.0.1 --directory "$ROOT" >/dev/null 2>&1 &
SERVER_PID=$!

stop_server() {
  if kill -0 "$SERVER_PID" 2>/dev/null; then
    kill "$SERVER_PID" 2>/dev/null
    wait "$SERVER_PID" 2>/dev/null
  fi
}
trap stop_server EXIT

ready=0
for _ in $(seq 1 100); do
  if ! kill -0 "$SERVER_PID" 2>/dev/null; then
    break
  fi
  if (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; then
    ready=1
    break
  fi
  sleep 0.1
done

if [ "$ready" -ne 1 ]; then
  echo "serve.sh: server did not start on port $PORT" >&2
  exit 1
fi

"$@"
rc=$?
stop_server
trap - EXIT
exit "$rc"
