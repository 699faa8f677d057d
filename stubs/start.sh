#!/usr/bin/env bash
# Starts the local stand-ins for the servers the app talks to, in the background (idempotent:
# what already answers is left running), and waits until each answers:
#   samba        SMB1 on 127.0.0.1:445/139, shares <disk> (user admin) and <disk>_guest (user guest)
#   mqtt-broker  mosquitto on 127.0.0.1:1883 (remote device access)
#   nas-standin  NAS device: HTTP 127.0.0.1:80/kimax.cgi (JSON-RPC), UDP discovery on 9601, MQTT,
#                remote file relay on TCP 30333
# Settings: NAS_ROOT (state root, default /tmp/nas-standin); logs and pid files in $NAS_ROOT/logs.
# Stop one: kill "$(cat $NAS_ROOT/logs/<name>.pid)". To add a stand-in, append one line:
#   start_service <name> tcp|udp <port> <command...>
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
export NAS_ROOT=${NAS_ROOT:-/tmp/nas-standin}
LOGS=$NAS_ROOT/logs
mkdir -p "$LOGS"

port_open() { # tcp|udp PORT: true when something answers on 127.0.0.1
  /usr/bin/python3 - "$1" "$2" <<'PY'
import socket, sys
proto, port = sys.argv[1], int(sys.argv[2])
try:
    if proto == "tcp":
        socket.create_connection(("127.0.0.1", port), timeout=0.5).close()
    else:
        s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        s.settimeout(0.5)
        s.sendto(b"{}", ("127.0.0.1", port))
        s.recvfrom(4096)
except OSError:
    sys.exit(1)
PY
}

start_service() { # NAME tcp|udp PORT COMMAND...
  local name=$1 proto=$2 port=$3
  shift 3
  if port_open "$proto" "$port"; then echo "$name: already up ($proto $port)"; return 0; fi
  setsid nohup "$@" >"$LOGS/$name.log" 2>&1 </dev/null &
  echo $! >"$LOGS/$name.pid"
  for _ in $(seq 1 150); do
    if port_open "$proto" "$port"; then echo "$name: up ($proto $port, pid $(cat "$LOGS/$name.pid"))"; return 0; fi
    sleep 0.2
  done
  echo "$name: did not answer on $proto $port, see $LOGS/$name.log" >&2
  return 1
}

# --- disks, users and Samba configuration
[ -n "$(ls -A "$NAS_ROOT/disks" 2>/dev/null)" ] || mkdir -p "$NAS_ROOT/disks/sda1" "$NAS_ROOT/disks/sdb1"
SMB=$NAS_ROOT/samba
mkdir -p "$SMB/private" "$SMB/lock" "$SMB/state" "$SMB/cache" "$SMB/run"
for u in admin guest; do
  id "$u" >/dev/null 2>&1 || useradd --no-create-home --shell /usr/sbin/nologin "$u"
done
export NAS_SMB_CONF=$SMB/smb.conf
sed "s|@STATE@|$SMB|g" "$HERE/samba/smb.conf" >"$NAS_SMB_CONF.new"
for d in "$NAS_ROOT"/disks/*/; do
  d=$(basename "$d")
  mkdir -p "$NAS_ROOT/disks/$d/guest"
  printf '\n[%s]\n   path = %s\n   valid users = admin\n   read only = no\n' "$d" "$NAS_ROOT/disks/$d" >>"$NAS_SMB_CONF.new"
  printf '\n[%s_guest]\n   path = %s/guest\n   valid users = guest\n   read only = no\n' "$d" "$NAS_ROOT/disks/$d" >>"$NAS_SMB_CONF.new"
done
mv "$NAS_SMB_CONF.new" "$NAS_SMB_CONF"

# --- services (the NAS stand-in sets the Samba passwords of admin and guest when it starts)
start_service mqtt-broker tcp 1883 /usr/sbin/mosquitto -c "$HERE/mqtt/mosquitto.conf"
start_service nas-standin tcp 80 /usr/bin/python3 "$HERE/nas/nas_standin.py" --root "$NAS_ROOT"
for _ in $(seq 1 50); do port_open tcp 30333 && break; sleep 0.2; done
port_open tcp 30333 || { echo "nas-standin: relay did not answer on tcp 30333, see $LOGS/nas-standin.log" >&2; exit 1; }
start_service samba tcp 445 /usr/sbin/smbd --foreground --no-process-group -s "$NAS_SMB_CONF"
smbcontrol -s "$NAS_SMB_CONF" smbd reload-config >/dev/null 2>&1 || true
# cloud account server stand-in: http://127.0.0.1:8090/ (nas.cloud.url), state in ${CLOUD_STATE:-/tmp/cloud-standin}
start_service cloud-standin tcp 8090 /usr/bin/python3 "$HERE/cloud/cloud_standin.py"
