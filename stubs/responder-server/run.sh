#!/usr/bin/env bash
# Builds and starts the stand-in for the app's own responder server (see
# src/responderstub/ResponderServer.java): javac compiles it against Gson from the local Maven
# repository (~/.m2, which the app's Maven build fills; nothing is downloaded here), and java runs
# it on the loopback address. With --https-port it also serves HTTPS, with a self-signed
# certificate that keytool makes once in the data folder.
# Usage: stubs/responder-server/run.sh [--port 8480] [--data DIR] [--https-port 8443] [--xmpp-host HOST]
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

data="$here/responder-data"
https=""
args=("$@")
for ((i = 0; i < ${#args[@]}; i++)); do
  case "${args[$i]}" in
    --data) data="${args[$((i + 1))]}" ;;
    --https-port) https=1 ;;
  esac
done
extra=(--data "$data" --seed "$here/seed.json")
if [ -n "$https" ]; then
  mkdir -p "$data"
  if [ ! -f "$data/tls.p12" ]; then
    keytool -genkeypair -alias responder-stub -keyalg RSA -keysize 2048 -validity 825 \
      -dname "CN=localhost" -ext "SAN=dns:localhost,ip:127.0.0.1" \
      -keystore "$data/tls.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
    keytool -exportcert -rfc -alias responder-stub -keystore "$data/tls.p12" -storepass changeit \
      -file "$data/tls-cert.pem" >/dev/null 2>&1
  fi
  extra+=(--keystore "$data/tls.p12" --storepass changeit)
fi
exec java -cp "$out/classes:$gson" responderstub.ResponderServer "${extra[@]}" "$@"
