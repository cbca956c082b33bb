#!/usr/bin/env bash
# Brings into the build every source file that compiles now: starts from no file left out (or from START_LIST),
# compiles, leaves out each file with an error, and again, until the build passes; then writes the list to
# build/excluded-sources.txt. Usage: build/update-excluded.sh [TARGET_DIR [START_LIST]]
set -uo pipefail
cd "$(dirname "$0")/.."
T=${1:-target-excluded}; L=$(mktemp)
if [ -n "${2:-}" ]; then cp "$2" "$L"; else : > "$L"; fi
for round in $(seq 1 60); do
  if mvn -B -o compile -Dtarget.dir="$T" -Dexcluded.sources="$L" > "$T.log" 2>&1; then
    sort -u "$L" > build/excluded-sources.txt
    echo "round $round: passes with $(wc -l < build/excluded-sources.txt) files left out"; exit 0
  fi
  python3 build/group-errors.py "$T.log" "$T" | sed -n 's#^== src/main/java/##p' > "$L.new"
  if [ ! -s "$L.new" ]; then echo "round $round: the build fails with no file to leave out; see $T.log"; exit 1; fi
  cat "$L.new" >> "$L"; echo "round $round: $(wc -l < "$L.new") more left out"
done
exit 1
