#!/usr/bin/env bash
# Builds and starts the stand-in gRPC Sync server (see src/syncstub/SyncStubServer.java): protoc
# and the grpc-java plugin generate alrenix.DataSync / SyncGrpc from ../../src/main/proto, javac
# compiles them with the server, and java runs it. Everything comes from the local Maven
# repository (~/.m2), which the app's Maven build fills; nothing is downloaded here.
# Usage: stubs/sync-server/run.sh [--port 50051] [--auth-port N] [--data DIR]   |   run.sh --dump DIR/<sessionId>
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
repo="${M2_REPO:-$HOME/.m2/repository}"
out="$here/out"

# jar GROUP_PATH ARTIFACT VERSION: that version if present, else the newest one there.
jar() {
  local dir="$repo/$1/$2" f="$repo/$1/$2/$3/$2-$3.jar"
  if [ -f "$f" ]; then echo "$f"; return; fi
  f=$(ls "$dir"/*/"$2"-*.jar 2>/dev/null | grep -v -e sources -e javadoc | sort -V | tail -1)
  [ -n "$f" ] || { echo "missing $1/$2 in $repo" >&2; exit 1; }
  echo "$f"
}
cp=$(IFS=:; echo "$(jar com/google/protobuf protobuf-java 4.33.5)
$(jar io/grpc grpc-api 1.76.0)
$(jar io/grpc grpc-context 1.76.0)
$(jar io/grpc grpc-core 1.76.0)
$(jar io/grpc grpc-util 1.76.0)
$(jar io/grpc grpc-okhttp 1.76.0)
$(jar io/grpc grpc-stub 1.76.0)
$(jar io/grpc grpc-protobuf 1.76.0)
$(jar io/grpc grpc-protobuf-lite 1.76.0)
$(jar com/google/guava guava 33.4.8-jre)
$(jar com/google/guava failureaccess 1.0.3)
$(jar io/perfmark perfmark-api 0.27.0)
$(jar com/squareup/okio okio-jvm 3.4.0)
$(jar org/jetbrains/kotlin kotlin-stdlib 2.2.21)" | paste -sd:)

stamp="$out/.built"
if [ ! -f "$stamp" ] || [ -n "$(find "$here/src" "$here/../../src/main/proto" -newer "$stamp" -type f | head -1)" ]; then
  arch=$(uname -m); [ "$arch" = aarch64 ] && arch=aarch_64   # the classifiers of the protoc builds in ~/.m2
  protoc=$(ls "$repo"/com/google/protobuf/protoc/4.33.5/protoc-4.33.5-linux-$arch.exe)
  plugin=$(ls "$repo"/io/grpc/protoc-gen-grpc-java/1.76.0/protoc-gen-grpc-java-1.76.0-linux-$arch.exe)
  chmod +x "$protoc" "$plugin"
  rm -rf "$out" && mkdir -p "$out/gen" "$out/classes"
  "$protoc" -I "$here/../../src/main/proto" --java_out="$out/gen" \
    --plugin=protoc-gen-grpc-java="$plugin" --grpc-java_out="$out/gen" \
    "$here/../../src/main/proto/data_sync.proto"
  javac -nowarn -encoding UTF-8 -d "$out/classes" -cp "$cp" \
    $(find "$out/gen" "$here/src" -name '*.java')
  touch "$stamp"
fi
exec java -cp "$out/classes:$cp" syncstub.SyncStubServer "$@"
