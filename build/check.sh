#!/usr/bin/env bash
# For the parts' helpers: compiles every source file in a build directory of one's own and prints the errors of the
# files under the given folders (all when none is given). At most two such compiles run at once on this machine.
# Usage: build/check.sh NAME [FOLDER...]   e.g. build/check.sh ptt src/main/java/com/pelberen
set -uo pipefail
cd "$(dirname "$0")/.."
name=$1; shift
T=target-$name
while true; do
  for s in 1 2; do
    exec 9>/tmp/build-slot-$s
    if flock -n 9; then
      ex=/dev/null
      # JAVA=1: the left-out Kotlin files stay out, so that javac runs and shows the Java files' errors
      # (and so do new Kotlin files outside the given folders, which may use left-out files)
      if [ -n "${JAVA:-}" ]; then
        ex=$T.excluded-sources; grep -v '\.java$' build/excluded-sources.txt > "$ex"
        git ls-files --others --exclude-standard -- 'src/main/java/*.kt' | while read -r f; do
          keep=; for d in "$@"; do case "$f" in "$d"*) keep=1 ;; esac; done
          [ -z "$keep" ] && echo "${f#src/main/java/}"; done >> "$ex"
      fi
      MAVEN_OPTS="-Xmx4g" mvn -B -o compile -Dtarget.dir="$T" -Dexcluded.sources="$ex" > "$T.log" 2>&1
      rc=$?
      flock -u 9
      python3 build/group-errors.py "$T.log" "$T" > "$T.errors"
      if [ $# -gt 0 ]; then
        awk -v pats="$*" 'BEGIN{n=split(pats,p," ")} /^== /{keep=0; for(i=1;i<=n;i++) if (index($2,p[i])==1) keep=1} keep' "$T.errors"
      else cat "$T.errors"; fi
      echo "-- $(grep -c '^== ' "$T.errors") files with errors in the whole tree (all: $T.errors); maven rc=$rc"
      [ $rc -ne 0 ] && [ ! -s "$T.errors" ] && tail -30 "$T.log"
      exit 0
    fi
  done
  sleep 5
done
