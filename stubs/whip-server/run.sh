#!/usr/bin/env bash
# STAND-IN, NOT THE REAL SERVICE: builds and starts the small replacement for the media server that takes
# the app's live video by WHIP (see src/whipstub/WhipServer.java). javac compiles it (no libraries), and
# java runs it on the loopback address.
# Usage: stubs/whip-server/run.sh [--port 8889] [--data DIR]
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
out="$here/out"
stamp="$out/.built"
if [ ! -f "$stamp" ] || [ -n "$(find "$here/src" -newer "$stamp" -type f | head -1)" ]; then
  rm -rf "$out" && mkdir -p "$out/classes"
  javac -nowarn -encoding UTF-8 -d "$out/classes" $(find "$here/src" -name '*.java')
  touch "$stamp"
fi
exec java -cp "$out/classes" whipstub.WhipServer --data "$here/whip-data" "$@"
