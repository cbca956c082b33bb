#!/usr/bin/env bash
# STAND-IN, NOT THE REAL SERVICE: starts the Socket.IO chat stand-in (server.js) with node, on the loopback
# address; installs its served package (socket.io, package-lock.json) with npm ci on first use.
# Usage: stubs/chat-server/run.sh [--port 8470] [--data RESPONDER_DATA_DIR]
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
if [ ! -d "$here/node_modules/socket.io" ]; then
  (cd "$here" && npm ci --no-audit --no-fund --silent >&2)
fi
exec node "$here/server.js" "$@"
