#!/bin/bash
# Runs Debian's prosody as the XMPP server of the tests and of the app's start, on 127.0.0.1, domain
# "localhost" (MUC conference.localhost, pubsub pubsub.localhost), with the BroadWorks modules of this
# directory (mod_belrito_*.lua).
#   prosody.sh start DIR PORT     writes DIR/prosody.cfg.lua, starts the server, waits for the port
#   prosody.sh adduser DIR USER PASSWORD
#   prosody.sh stop DIR
set -e
cmd=$1; dir=$(mkdir -p "$2" && cd "$2" && pwd); here=$(cd "$(dirname "$0")" && pwd)
case "$cmd" in
start)
    port=$3
    mkdir -p "$dir/data" "$dir/certs"
    cat > "$dir/prosody.cfg.lua" <<CFG
pidfile = "$dir/prosody.pid"
data_path = "$dir/data"
plugin_paths = { "$here" }
certificates = "$dir/certs"
run_as_root = true
log = { { levels = { min = "info" }, to = "file", filename = "$dir/prosody.log" } }
interfaces = { "127.0.0.1" }
c2s_ports = { $port }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"
modules_enabled = { "roster", "saslauth", "disco", "private", "vcard", "ping", "time", "version", "posix", "belrito_cpr", "belrito_compat" }
modules_disabled = { "s2s", "offline", "tls" }
VirtualHost "localhost"
Component "conference.localhost" "muc"
    modules_enabled = { "muc_unique", "belrito_muc" }
    restrict_room_creation = false
Component "pubsub.localhost" "pubsub"
    modules_enabled = { "belrito_pubsub" }
CFG
    rm -f "$dir/prosody.log"
    nohup prosody --config "$dir/prosody.cfg.lua" -F > "$dir/prosody.out" 2>&1 &
    echo $! > "$dir/server.pid"
    for i in $(seq 100); do
        if (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null; then exit 0; fi
        sleep 0.1
    done
    echo "prosody did not start, see $dir/prosody.out and $dir/prosody.log" >&2; exit 1 ;;
adduser)
    prosodyctl --config "$dir/prosody.cfg.lua" register "$3" localhost "$4" ;;
stop)
    [ -f "$dir/server.pid" ] && kill "$(cat "$dir/server.pid")" 2>/dev/null || true
    rm -f "$dir/server.pid" ;;
*)
    echo "usage: $0 start DIR PORT | adduser DIR USER PASSWORD | stop DIR" >&2; exit 2 ;;
esac
