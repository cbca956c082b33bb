#!/usr/bin/env bash
# For helpers writing tests: runs the given test classes in a build directory of one's own (target-NAME), at most
# three such runs at once on this machine (each needs several GB). Usage: build/test.sh NAME TestClass[,Other...]
set -uo pipefail
cd "$(dirname "$0")/.."
name=$1; tests=$2; T=target-$name
while true; do
  for s in 1 2 3; do
    exec 9>/tmp/test-slot-$s
    if flock -n 9; then
      MAVEN_OPTS="-Xmx4g" mvn -B -o test -Dtarget.dir="$T" -Dtest="$tests" -Dsurefire.failIfNoSpecifiedTests=false > "$T.test.log" 2>&1
      rc=$?; flock -u 9
      grep -E "Tests run:|FAIL|ERROR\]|BUILD" "$T.test.log" | head -40
      echo "-- maven rc=$rc; full log: $T.test.log; test output: $T/surefire-reports/"
      exit $rc
    fi
  done
  sleep 5
done
