#!/usr/bin/env bash
# Compiles every source file, the left-out ones too, and writes the compiler's errors grouped by file to
# build/errors.txt (the gap list that the parts work from). Usage: build/errors.sh [TARGET_DIR]
set -uo pipefail
cd "$(dirname "$0")/.."
T=${1:-target-all}
mvn -B -o compile -Dtarget.dir="$T" -Dexcluded.sources=/dev/null > "$T.log" 2>&1
python3 build/group-errors.py "$T.log" "$T" > build/errors.txt
echo "$(grep -c '^== ' build/errors.txt) files with errors: build/errors.txt"
