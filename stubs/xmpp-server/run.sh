#!/usr/bin/env bash
# Starts a real XMPP server on this machine for the push-to-talk SDK's chat, presence and roster
# (com.pelberen.sdk.services.xmpp.XmppService): Debian's prosody, installed when missing, serving the domain that
# the SDK logs in to (widebridgecloud.com) with its multi-user chat (conference.widebridgecloud.com) and
# publish-subscribe components, on the loopback address, TLS required, with a self-signed certificate made once in
# the data folder. Every user of stubs/responder-server/seed.json gets an account named by its user id with its
# password (the SDK logs in as <UserId>@widebridgecloud.com with the XMPP password its account settings hold), and
# every user's roster holds the other users in the group "user" under their names (prosody's shared groups), as the
# SDK's contacts are read from the roster.
# Usage: stubs/xmpp-server/run.sh [--port 5222] [--data DIR]
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
port=5222
data="$here/xmpp-data"
while [ $# -gt 0 ]; do
  case "$1" in
    --port) port=$2; shift 2 ;;
    --data) data=$2; shift 2 ;;
    *) echo "unknown option $1" >&2; exit 2 ;;
  esac
done
command -v prosody >/dev/null || apt-get install -y prosody >/dev/null
data=$(mkdir -p "$data" && cd "$data" && pwd)
domain=widebridgecloud.com
if [ ! -f "$data/$domain.crt" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 825 -subj "/CN=$domain" \
    -addext "subjectAltName=DNS:$domain,DNS:*.$domain,DNS:localhost,IP:127.0.0.1" \
    -keyout "$data/$domain.key" -out "$data/$domain.crt" 2>/dev/null
fi
cat > "$data/prosody.cfg.lua" <<CFG
certificates = "$data"
pidfile = "$data/prosody.pid"
data_path = "$data"
log = { info = "$data/prosody.log"; error = "$data/prosody.err" }
daemonize = false
interfaces = { "127.0.0.1" }
c2s_ports = { $port }
s2s_ports = { }
c2s_require_encryption = true
authentication = "internal_hashed"
modules_enabled = { "roster", "saslauth", "tls", "disco", "carbons", "pep", "private", "vcard", "ping",
  "register", "time", "version", "offline", "posix", "groups" }
groups_file = "$data/groups.txt"
ssl = { key = "$data/$domain.key"; certificate = "$data/$domain.crt" }
VirtualHost "$domain"
Component "conference.$domain" "muc"
Component "pubsub.$domain" "pubsub"
CFG
python3 - "$here/../responder-server/seed.json" > "$data/groups.txt" <<'PY'
import json, sys
print("[user]")
for user in json.load(open(sys.argv[1]))["Users"]:
    print("%s@widebridgecloud.com=%s %s" % (user["UserId"], user["FirstName"], user["LastName"]))
PY
# run as root, prosody works as its own user: it gets the data folder
[ "$(id -u)" = 0 ] && id prosody >/dev/null 2>&1 && chown -R prosody "$data"
export PROSODY_CONFIG="$data/prosody.cfg.lua"
python3 - "$here/../responder-server/seed.json" <<'PY' | while read -r id password; do
import json, sys
for user in json.load(open(sys.argv[1]))["Users"]:
    print(user["UserId"], user["Password"])
PY
  prosodyctl --config "$PROSODY_CONFIG" register "$id" "$domain" "$password" >/dev/null
done
echo "XMPP on 127.0.0.1:$port for $domain; certificate $data/$domain.crt"
# prosody does not run as root: as root, it runs as its own user
if [ "$(id -u)" = 0 ] && id prosody >/dev/null 2>&1; then exec runuser -u prosody -- prosody --config "$PROSODY_CONFIG"; fi
exec prosody --config "$PROSODY_CONFIG"
