#!/usr/bin/env bash
# STAND-IN, NOT THE REAL SERVICE: builds and starts the small replacement for the live chat's server
# (see src/livechatstub/LiveChatServer.java). javac compiles it against Gson from the local Maven
# repository (~/.m2, which the app's Maven build fills; nothing is downloaded here), and java runs it
# on the loopback address.
# Usage: stubs/livechat-server/run.sh [--port 8490] [--data DIR]
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
repo="${M2_REPO:-$HOME/.m2/repository}"
out="$here/out"

gson="$repo/com/google/code/gson/gson/2.13.1/gson-2.13.1.jar"
[ -f "$gson" ] || gson=$(ls "$repo"/com/google/code/gson/gson/*/gson-*.jar 2>/dev/null | grep -v -e sources -e javadoc | sort -V | tail -1)
[ -n "$gson" ] && [ -f "$gson" ] || { echo "missing com.google.code.gson:gson in $repo" >&2; exit 1; }

stamp="$out/.built"
if [ ! -f "$stamp" ] || [ -n "$(find "$here/src" -newer "$stamp" -type f | head -1)" ]; then
  rm -rf "$out" && mkdir -p "$out/classes"
  javac -nowarn -encoding UTF-8 -d "$out/classes" -cp "$gson" $(find "$here/src" -name '*.java')
  touch "$stamp"
fi
exec java -cp "$out/classes:$gson" livechatstub.LiveChatServer --data "$here/livechat-data" "$@"
