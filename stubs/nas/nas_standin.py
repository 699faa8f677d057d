#!/usr/bin/python3
"""Stand-in for the NAS device (a network disk that is also a router), for local runs of the app.

What it is: a small device of its own, not a recording. Everything it answers comes from its
state file (<root>/state.json) and its disk folders (<root>/disks/<disk>, each with a "guest"
folder that Samba exports as <disk>_guest).
  * UDP discovery on port 9601: any datagram gets {host, sysId, name, version, versionCode, state}.
  * JSON-RPC over HTTP at http://<host>:<port>/kimax.cgi: request {"id","r_session"?,"method",
    "params"}, reply {"id","result"} or {"id","error":int}. Serves the router_* methods the app
    sends: login/sessions, disks, files, search, disk-to-disk copy, clients, Wi-Fi, WAN, relay,
    firmware, admin password.
  * MQTT (remote access): the same requests published to /<companyId>/<pid>/<sysId>/in on the
    broker (NAS_MQTT_URL, default tcp://127.0.0.1:1883) are answered on .../out. companyId and the
    other product fields (model, deviceTypeId, desc, company) sit in the state's "product"; the
    cloud stand-in lists the device from them, and the app builds its topics from that list.
  * File relay on TCP 30333 (remote file bytes): the session FTInputStream / FTOutputStream speak,
    reading and writing the disk folders (see Relay).
  * Error codes: 201 bad credentials, 203 no/expired session, 204 not allowed for guest,
    10 bad path or parameter, 11 operation failed, 12 busy, 100 unknown method,
    301/302/303 password change (old wrong / new empty / confirm differs), 205/206 PPPoE account.
Settings (CLI or env): --root / NAS_ROOT (default /tmp/nas-standin), --port / NAS_HTTP_PORT (80),
NAS_DISCOVER_PORT (9601), NAS_HOST (address put in discovery replies, 127.0.0.1), NAS_SMB_CONF
(smb.conf whose Samba passwords follow the device passwords), NAS_COPY_BPS (copy throttle, bytes/s,
0 = none), NAS_BIND (HTTP and relay listen address, 127.0.0.1), NAS_UPGRADE_SECONDS (firmware install time, 5), NAS_FW_DOWNLOAD_BPS (2000000),
NAS_COMPANY_ID / NAS_MODEL (product fields of a new state file: 1001, HN-200).
Standard library only.
"""
import argparse
import hashlib
import http.server
import json
import os
import re
import secrets
import shutil
import socket
import socketserver
import struct
import subprocess
import threading
import time

LOCK = threading.RLock()
ENV = os.environ.get
ROOT = None
STATE = {}
SESSIONS = {}  # r_session -> user name
MOVE = {"state": 0, "progress": 0}
SEARCH = {"state": 0, "count": 0, "files": [], "gen": 0}
COPY = {"status": 0, "progress": 0, "rate": 0, "total": 0, "copyed": 0, "error": 0, "stop": False}
FW = {"upgrade_state": 0, "download_size": 0, "total_size": 0, "down_progress": 0}
TRANSFERS = {}  # taskId -> {action, path, name}: opened streams for the remote file relay
ADMIN_ONLY = {"router_wifi_setting", "router_wan_setting", "router_apclient_setting",
                   "router_apclient_scanning", "router_equip_internet", "router_equip_storage",
                   "router_disk_copy", "router_restart"}


class Fail(Exception):
    def __init__(self, code):
        Exception.__init__(self, code)
        self.code = code


# ---------------------------------------------------------------- state and disks
def default_state():
    sys_id = secrets.token_hex(8)
    return {
        "sysId": sys_id, "name": ENV("NAS_NAME", "HomeNAS"), "pid": ENV("NAS_PID", "nas01"),
        "version": "2.1.28", "versionCode": 28,
        "product": {"companyId": ENV("NAS_COMPANY_ID", "1001"), "model": ENV("NAS_MODEL", "HN-200"),
                    "deviceTypeId": 1, "desc": "Network disk and Wi-Fi router",
                    "company": {"name": "Home Storage Co.", "officeSite": "http://home-storage.example/",
                                "shortName": "HomeStorage"}},
        "passwords": {"admin": ENV("NAS_ADMIN_PASSWORD", "admin"), "guest": "guest"},
        "wifi": {"sw": 1, "ssid": "HomeNAS-" + sys_id[:4].upper(), "authMode": 2,
                 "password": "nas" + sys_id[4:12], "hide": 0},
        "wan": {"type": 3},
        "neighbours": [
            {"bssid": "a4:56:02:11:22:33", "channel": "1", "security": "WPA2PSK", "signal": "78", "ssid": "Office-AP"},
            {"bssid": "c8:3a:35:44:55:66", "channel": "6", "security": "WPAPSKWPA2PSK", "signal": "52", "ssid": "Cafe-Guest"},
            {"bssid": "00:e0:4c:77:88:99", "channel": "11", "security": "NONE", "signal": "35", "ssid": "OpenNet"}],
        "clients": {
            "3c:97:0e:12:34:56": {"name": "laptop", "ip": "192.168.10.21", "connectType": 0,
                                  "internet": 1, "storage": 1, "since": int(time.time())},
            "b8:27:eb:ab:cd:ef": {"name": "media-box", "ip": "192.168.10.35", "connectType": 1,
                                  "internet": 1, "storage": 0, "since": int(time.time())}},
        "capacity_kb": {"sda1": 16 * 1024 * 1024, "sdb1": 8 * 1024 * 1024},
        "filesystem": {"sda1": "ext4", "sdb1": "ntfs"},
        # The newest release the device knows of (router_version); applied by an upgrade.
        "online_fw": {"version": "2.1.29", "versionCode": 29, "size": 8 * 1024 * 1024,
                      "info": "Faster disk copy; relay fixes"},
        "copy": {},
    }


def save():
    with LOCK:
        tmp = os.path.join(ROOT, "state.json.tmp")
        with open(tmp, "w") as f:
            json.dump(STATE, f, indent=1, sort_keys=True)
        os.replace(tmp, os.path.join(ROOT, "state.json"))


def load():
    global STATE
    os.makedirs(os.path.join(ROOT, "disks"), exist_ok=True)
    path = os.path.join(ROOT, "state.json")
    STATE = json.load(open(path)) if os.path.exists(path) else default_state()
    for key, value in default_state().items():  # a state file from an older stand-in gains new fields
        STATE.setdefault(key, value)
    for d in ("sda1", "sdb1") if not disks() else ():
        os.makedirs(os.path.join(ROOT, "disks", d), exist_ok=True)
    for d in disks():
        os.makedirs(os.path.join(ROOT, "disks", d, "guest"), exist_ok=True)
    save()


def disks():
    base = os.path.join(ROOT, "disks")
    return sorted(d for d in os.listdir(base) if os.path.isdir(os.path.join(base, d)))


def tree_size(path):
    if os.path.isfile(path):
        return os.path.getsize(path)
    total = 0
    for top, _, files in os.walk(path):
        for f in files:
            try:
                total += os.path.getsize(os.path.join(top, f))
            except OSError:
                pass
    return total


def disk_usage_kb(disk):
    used = (tree_size(os.path.join(ROOT, "disks", disk)) + 1023) // 1024
    total = STATE["capacity_kb"].get(disk, 8 * 1024 * 1024)
    vfs = os.statvfs(ROOT)
    free = max(0, min(total - used, vfs.f_bavail * vfs.f_frsize // 1024))
    return total, used, free


def real_path(nas_path, user, must_exist=True):
    """'/sda1/a/b' (or '\\sda1\\a', '/sda1_guest/a') -> folder path; guests stay in <disk>/guest."""
    if not isinstance(nas_path, str):
        raise Fail(10)
    p = re.sub(r"^/([^/]+)_guest(?=/|$)", r"/\1/guest", "/" + nas_path.replace("\\", "/").lstrip("/"))
    parts = [x for x in p.split("/") if x not in ("", ".")]
    if not parts or ".." in parts or parts[0] not in disks():
        raise Fail(10)
    if user != "admin" and (len(parts) < 2 or parts[1] != "guest"):
        raise Fail(10)
    real = os.path.join(ROOT, "disks", *parts)
    if must_exist and not os.path.exists(real):
        raise Fail(10)
    return real


def view_path(real, user):
    rel = "/" + os.path.relpath(real, os.path.join(ROOT, "disks")).replace(os.sep, "/")
    return re.sub(r"^/([^/]+)/guest(?=/|$)", r"/\1_guest", rel) if user != "admin" else rel


def entry(real):
    st = os.stat(real)
    return st, (0 if os.path.isdir(real) else 1)


def throttle(start, done):
    bps = int(ENV("NAS_COPY_BPS", "0"))
    if bps > 0:
        ahead = done / bps - (time.time() - start)
        if ahead > 0:
            time.sleep(ahead)


def copy_file(src, dst, progress, start, stop=lambda: False):
    os.makedirs(os.path.dirname(dst), exist_ok=True)
    with open(src, "rb") as fi, open(dst, "wb") as fo:
        while not stop():
            buf = fi.read(256 * 1024)
            if not buf:
                break
            fo.write(buf)
            progress(len(buf))
            throttle(start, progress(0))
    shutil.copystat(src, dst)


def copy_tree(src, dst, progress, start, stop=lambda: False, skip=lambda s, d: False):
    if os.path.isdir(src):
        os.makedirs(dst, exist_ok=True)
        for name in sorted(os.listdir(src)):
            if stop():
                return
            copy_tree(os.path.join(src, name), os.path.join(dst, name), progress, start, stop, skip)
    elif not skip(src, dst):
        copy_file(src, dst, progress, start, stop)


# ---------------------------------------------------------------- Samba password sync
def smb_password(user, pwd):
    conf = ENV("NAS_SMB_CONF")
    if conf and os.path.exists(conf) and shutil.which("smbpasswd"):
        subprocess.run(["smbpasswd", "-c", conf, "-s", "-a", user], input="%s\n%s\n" % (pwd, pwd),
                       text=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)


# ---------------------------------------------------------------- methods
def m_login(p, ctx):
    user, pwd = p.get("username"), p.get("password")
    if user not in STATE["passwords"] or STATE["passwords"][user] != pwd:
        raise Fail(201)
    token = secrets.token_hex(16)
    SESSIONS[token] = user
    return {"r_session": token}


def m_gen_token(p, ctx):
    if p.get("token") != hashlib.md5(STATE["sysId"].encode()).hexdigest():
        raise Fail(201)
    token = secrets.token_hex(16)
    SESSIONS[token] = "admin"
    return {"r_session": token}


def m_disk_detail(p, ctx):
    out = []
    for d in disks():
        total, used, free = disk_usage_kb(d)
        out.append({"dev": "/dev/" + d, "total": total, "used": used, "free": free,
                    "filesystem": STATE.get("filesystem", {}).get(d, "ext4")})
    return out


def m_file_list(p, ctx):
    path = p.get("path")
    if path in ("/", ""):
        return [{"name": d, "type": 0, "size": 0, "mtime": int(os.stat(os.path.join(ROOT, "disks", d)).st_mtime)}
                for d in disks()]
    real = real_path(path, ctx["user"])
    if not os.path.isdir(real):
        raise Fail(10)
    out = []
    for name in sorted(os.listdir(real), key=str.lower):
        st, t = entry(os.path.join(real, name))
        out.append({"name": name, "type": t, "size": st.st_size if t else 0, "mtime": int(st.st_mtime)})
    return out


def m_file_action(p, ctx):
    user, action = ctx["user"], p.get("action")
    if action == 0:  # mkdir <path>/<name>
        parent = real_path(p.get("path"), user)
        name = p.get("name") or ""
        if not name or "/" in name or name in (".", ".."):
            raise Fail(10)
        os.makedirs(os.path.join(parent, name), exist_ok=True)
    elif action == 1:  # delete
        real = real_path(p.get("path"), user)
        if len(view_path(real, "admin").strip("/").split("/")) < (2 if user == "admin" else 3):
            raise Fail(10)  # neither a disk nor the guest folder itself can be deleted
        shutil.rmtree(real) if os.path.isdir(real) and not os.path.islink(real) else os.remove(real)
    elif action == 5:  # rename path -> newPath
        real = real_path(p.get("path"), user)
        dest = real_path(p.get("newPath"), user, must_exist=False)
        if os.path.exists(dest) or not os.path.isdir(os.path.dirname(dest)):
            raise Fail(11)
        os.rename(real, dest)
    elif action in (2, 3):  # open a stream (2 read, 3 write) for the remote file relay
        real = real_path(p.get("path"), user)
        if action == 2 and not os.path.isfile(real) or action == 3 and not os.path.isdir(real):
            raise Fail(10)
        TRANSFERS[str(p.get("taskId"))] = {"action": action, "path": real, "name": p.get("name"),
                                           "user": user, "time": time.time()}
    else:
        raise Fail(10)
    return "101"


def run_move(items, target, copy):
    total = sum(tree_size(s) for s in items) or 1
    done = [0]
    start = time.time()

    def progress(n):
        done[0] += n
        MOVE["progress"] = min(100, done[0] * 100 // total)
        return done[0]
    try:
        for src in items:
            if copy == 2:
                size = tree_size(src)
                shutil.rmtree(src) if os.path.isdir(src) and not os.path.islink(src) else os.remove(src)
                progress(size)
                continue
            dst = os.path.join(target, os.path.basename(src.rstrip(os.sep)))
            if dst == src:
                if copy == 0:
                    progress(tree_size(src))
                    continue
                base, ext = os.path.splitext(dst)
                n = 1
                while os.path.exists(dst):
                    dst = "%s(%d)%s" % (base, n, ext)
                    n += 1
            if os.path.isdir(src) and (dst + os.sep).startswith(src + os.sep):
                raise Fail(11)
            if os.path.exists(dst) and copy == 0:  # the user agreed to replace
                shutil.rmtree(dst) if os.path.isdir(dst) else os.remove(dst)
            if copy == 0 and os.stat(src).st_dev == os.stat(target).st_dev:
                size = tree_size(src)
                os.rename(src, dst)
                progress(size)
            else:
                copy_tree(src, dst, progress, start)
                if copy == 0:
                    shutil.rmtree(src) if os.path.isdir(src) else os.remove(src)
        MOVE.update(state=10, progress=100)
    except (OSError, Fail):
        MOVE["state"] = 11


def m_file_move(p, ctx):
    user = ctx["user"]
    copy, sync = int(p.get("copy", 0)), int(p.get("sync", 0))
    files = p.get("files") or []
    if not isinstance(files, list) or not files or copy not in (0, 1, 2):
        raise Fail(10)
    items = [real_path(f, user).rstrip(os.sep) for f in files]
    target = None if copy == 2 else real_path(p.get("target"), user)
    if target is not None and not os.path.isdir(target):
        raise Fail(10)
    if 1 <= MOVE["state"] <= 3:
        raise Fail(12)
    MOVE.update(state=1, progress=0)
    if sync:
        run_move(items, target, copy)
        if MOVE["state"] != 10:
            raise Fail(11)
    else:
        threading.Thread(target=run_move, args=(items, target, copy), daemon=True).start()
    return "101"


def m_file_move_state(p, ctx):
    return {"state": MOVE["state"], "progress": MOVE["progress"]}


def run_search(gen, base, key, recursion, regular, offset, length, user):
    try:
        rx = re.compile(key, re.I) if regular else None
    except re.error:
        rx = re.compile(re.escape(key), re.I)
    found = []
    for top, dirs, files in os.walk(base):
        if SEARCH["gen"] != gen:
            return
        dirs.sort()
        for name in sorted(dirs) + sorted(files):
            if rx.search(name) if rx else name == key:
                real = os.path.join(top, name)
                st, t = entry(real)
                found.append({"mtime": int(st.st_mtime), "path": view_path(real, user),
                              "size": st.st_size if t else 0, "type": t})
        SEARCH.update(count=len(found), files=found[offset:offset + length])
        if not recursion:
            break
    if SEARCH["gen"] == gen:
        SEARCH.update(state=2, count=len(found), files=found[offset:offset + length])


def m_file_search(p, ctx):
    key = p.get("key")
    if not key:
        raise Fail(10)
    base = real_path(p.get("dir_path"), ctx["user"])
    if not os.path.isdir(base):
        raise Fail(10)
    SEARCH["gen"] += 1
    SEARCH.update(state=1, count=0, files=[])
    args = (SEARCH["gen"], base, key, int(p.get("recursion", 1)), int(p.get("regular", 1)),
            int(p.get("offset", 0)), int(p.get("length", 100)), ctx["user"])
    if int(p.get("sync", 0)):
        run_search(*args)
    else:
        threading.Thread(target=run_search, args=args, daemon=True).start()
    return "101"


def m_file_search_state(p, ctx):
    return {"count": SEARCH["count"], "state": SEARCH["state"], "files": SEARCH["files"]}


def run_disk_copy(src, dest, dest_root, incremental):
    start = time.time()

    def skip(s, d):
        if not incremental or not os.path.exists(d):
            return False
        a, b = os.stat(s), os.stat(d)
        return a.st_size == b.st_size and int(a.st_mtime) <= int(b.st_mtime)
    todo = []
    for top, _, files in os.walk(src):
        for f in files:
            s = os.path.join(top, f)
            if not skip(s, os.path.join(dest_root, os.path.relpath(s, src))):
                todo.append(s)
    total = sum(os.path.getsize(s) for s in todo)
    COPY.update(total=total)
    if total // 1024 > disk_usage_kb(dest)[2]:
        COPY.update(status=2, error=15)
        return

    def progress(n):
        COPY["copyed"] += n
        COPY["progress"] = COPY["copyed"] * 100 // total if total else 100
        COPY["rate"] = int(COPY["copyed"] / max(time.time() - start, 0.001) / 1048576)
        return COPY["copyed"]
    stop = lambda: COPY["stop"]
    try:
        os.makedirs(dest_root, exist_ok=True)
        for s in todo:
            if stop():
                break
            copy_file(s, os.path.join(dest_root, os.path.relpath(s, src)), progress, start, stop)
        COPY.update(status=2, error=0, progress=COPY["progress"] if stop() else 100)
    except OSError:
        COPY.update(status=2, error=10)
    with LOCK:
        STATE["copy"]["btime"] = time.strftime("%Y-%m-%d %H:%M")
        save()


def m_disk_copy(p, ctx):
    src, dest, kind = p.get("src"), p.get("dest"), int(p.get("type", 0))
    if kind == 10:
        COPY["stop"] = True
        return "101"
    if COPY["status"] == 1:
        raise Fail(12)
    names = [str(x or "").replace("/dev/", "/").strip("/") for x in (src, dest)]
    COPY.update(status=1, progress=0, rate=0, total=0, copyed=0, error=0, stop=False)
    if names[0] not in disks() or names[1] not in disks() or names[0] == names[1]:
        COPY.update(status=2, error=10)
        return "101"
    dest_path = "/%s/DiskBackup/%s" % (names[1], names[0])
    with LOCK:
        STATE["copy"].update(src="/" + names[0], dest="/" + names[1], dest_path=dest_path)
        save()
    threading.Thread(target=run_disk_copy, daemon=True,
                     args=(os.path.join(ROOT, "disks", names[0]), names[1],
                           os.path.join(ROOT, "disks", names[1], "DiskBackup", names[0]), kind == 1)).start()
    return "101"


def m_disk_copy_info(p, ctx):
    out = {k: COPY[k] for k in ("progress", "rate", "status", "total", "copyed", "error")}
    out.update({k: v for k, v in STATE["copy"].items() if v})
    return out


def m_admin_password(p, ctx):
    user = p.get("username")
    if user not in STATE["passwords"]:
        raise Fail(201)
    if STATE["passwords"][user] != p.get("old_pwd"):
        raise Fail(301)
    if not p.get("new_pwd"):
        raise Fail(302)
    if p.get("new_pwd") != p.get("confirm_pwd"):
        raise Fail(303)
    with LOCK:
        STATE["passwords"][user] = p["new_pwd"]
        save()
    for token in [t for t, u in SESSIONS.items() if u == user]:
        del SESSIONS[token]
    smb_password(user, p["new_pwd"])
    return "101"


def m_wifi_info(p, ctx):
    return dict(STATE["wifi"])


def m_wifi_setting(p, ctx):
    ssid, auth, pwd = p.get("ssid"), p.get("authMode"), p.get("password") or ""
    if not ssid or len(ssid) > 32 or auth not in (0, 1, 2, 3) or (auth and not 8 <= len(pwd) <= 63):
        raise Fail(10)
    with LOCK:
        STATE["wifi"].update(ssid=ssid, authMode=auth, password=pwd if auth else "", hide=int(p.get("hide", 0)))
        save()
    return "101"


def m_wan_info(p, ctx):
    return dict(STATE["wan"])


def is_ipv4(s):
    return isinstance(s, str) and re.match(r"^(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})$", s) \
        and all(int(x) <= 255 for x in s.split("."))


def m_wan_setting(p, ctx):
    kind = p.get("type")
    if kind == 1:
        if not p.get("pppoe_name"):
            raise Fail(205)
        if not p.get("pppoe_password"):
            raise Fail(206)
        wan = {"type": 1, "pppoe_name": p["pppoe_name"], "pppoe_password": p["pppoe_password"]}
    elif kind == 2:
        keys = ("static_ip", "static_netmask", "static_gateway", "static_dns")
        if not all(is_ipv4(p.get(k)) for k in keys):
            raise Fail(10)
        wan = dict({k: p[k] for k in keys}, type=2)
    elif kind == 3:
        wan = {"type": 3}
    elif kind == 4:
        ap = [n for n in STATE["neighbours"] if n["ssid"] == p.get("apcli_ssid")]
        if not ap:
            raise Fail(10)
        wan = {"type": 4, "apcli_ssid": ap[0]["ssid"], "mac": ap[0]["bssid"]}
    else:
        raise Fail(10)
    with LOCK:
        STATE["wan"] = wan
        save()
    return "101"


def m_apclient_scanning(p, ctx):
    return {"scanlist": [dict(n) for n in STATE["neighbours"]]}


def m_apclient_setting(p, ctx):
    action = p.get("action")
    with LOCK:
        if action == -1:
            STATE["wan"] = {"type": 3}
        elif action == 1:
            ap = [n for n in STATE["neighbours"] if n["ssid"] == p.get("ssid")
                  and (not p.get("bssid") or n["bssid"] == p.get("bssid"))]
            if not ap or (ap[0]["security"] != "NONE" and len(p.get("key") or "") < 8):
                raise Fail(10)
            STATE["wan"] = {"type": 4, "apcli_ssid": ap[0]["ssid"], "mac": ap[0]["bssid"]}
        else:
            raise Fail(10)
        save()
    return "101"


def m_assoc_dev_info(p, ctx):
    now = int(time.time())
    mac = (p.get("mac") or "").lower()
    with LOCK:
        if mac and mac not in STATE["clients"]:  # a phone asking about itself has just joined
            STATE["clients"][mac] = {"name": "phone-" + mac.replace(":", "")[-4:], "ip": ctx["ip"],
                                     "connectType": 1, "internet": 1, "storage": 1, "since": now}
            save()
        clients = STATE["clients"]
        if mac:
            c = clients[mac]
            return {"devices": [{"internet": c["internet"], "name": c["name"], "storage": c["storage"]}]}
        devs = [{"connectTime": now - c["since"], "connectType": c["connectType"], "internet": c["internet"],
                 "ip": c["ip"], "mac": m, "name": c["name"], "storage": c["storage"]} for m, c in sorted(clients.items())]
        return {"count": len(devs), "internet_access": sum(d["internet"] for d in devs),
                "storage_access": sum(d["storage"] for d in devs), "devices": devs}


def equip(field):
    def m(p, ctx):
        mac = (p.get("mac") or "").lower()
        if mac not in STATE["clients"] or p.get("sw") not in (0, 1):
            raise Fail(10)
        with LOCK:
            STATE["clients"][mac][field] = p["sw"]
            save()
        return "101"
    return m


def apply_firmware(version, code):
    with LOCK:
        STATE["version"], STATE["versionCode"] = version, code
        save()


def bumped(version):
    m = re.match(r"^(.*?)(\d+)$", version)
    return m.group(1) + str(int(m.group(2)) + 1) if m else version + ".1"


def run_lan_upgrade(version, code):
    time.sleep(float(ENV("NAS_UPGRADE_SECONDS", "5")))
    apply_firmware(version, code)
    FW["upgrade_state"] = 3


def m_lan_version(p, ctx):
    if p.get("action") == 2:
        if ctx["user"] != "admin":
            raise Fail(203 if ctx["user"] is None else 204)
        if FW["upgrade_state"] in (1, 2):
            raise Fail(12)
        real = real_path(p.get("upgrade_path"), "admin")
        data = open(real, "rb").read() if os.path.isfile(real) else b""
        if not data or hashlib.md5(data).hexdigest() != str(p.get("md5")).lower():
            raise Fail(11)
        try:  # an image may carry its version as JSON; otherwise the build number goes up by one
            head = json.loads(data.decode("utf-8"))
            version = str(head.get("version") or head["c_version"])
            code = int(head.get("v_code") or head.get("versionCode") or head["c_code"])
        except (ValueError, KeyError, TypeError, AttributeError):
            version, code = bumped(STATE["version"]), STATE["versionCode"] + 1
        FW["upgrade_state"] = 2
        threading.Thread(target=run_lan_upgrade, args=(version, code), daemon=True).start()
    return {"c_code": STATE["versionCode"], "c_pid": STATE["pid"], "c_version": STATE["version"],
            "upgrade_state": FW["upgrade_state"]}


def run_online_upgrade(offer):
    start, bps = time.time(), float(ENV("NAS_FW_DOWNLOAD_BPS", "2000000"))
    while FW["download_size"] < offer["size"]:
        time.sleep(0.2)
        FW["download_size"] = min(offer["size"], int((time.time() - start) * bps))
        FW["down_progress"] = FW["download_size"] * 100 // offer["size"]
    FW["upgrade_state"] = 2
    time.sleep(float(ENV("NAS_UPGRADE_SECONDS", "5")))
    apply_firmware(offer["version"], offer["versionCode"])
    FW["upgrade_state"] = 3


def m_version(p, ctx):
    offer = STATE.get("online_fw") or {}
    newer = offer.get("versionCode", 0) > STATE["versionCode"]
    action = p.get("action")
    if action == 1:
        return {"n_state": 1 if newer else 0, "n_version": offer.get("version", STATE["version"]) if newer else STATE["version"],
                "n_info": offer.get("info", "") if newer else ""}
    if action == 2:
        if not newer:
            raise Fail(11)
        if FW["upgrade_state"] in (1, 2):
            raise Fail(12)
        FW.update(upgrade_state=1, download_size=0, total_size=offer["size"], down_progress=0)
        threading.Thread(target=run_online_upgrade, args=(dict(offer),), daemon=True).start()
        return "101"
    if action == 3:
        return {k: FW[k] for k in ("download_size", "total_size", "upgrade_state", "down_progress")}
    raise Fail(10)


def m_restart(p, ctx):
    SESSIONS.clear()
    return "101"


METHODS = {
    "router_login": m_login, "router_gen_token": m_gen_token, "router_disk_detail": m_disk_detail,
    "router_file_list": m_file_list, "router_file_action": m_file_action,
    "router_file_move": m_file_move, "router_file_move_state": m_file_move_state,
    "router_file_search": m_file_search, "router_file_search_state": m_file_search_state,
    "router_disk_copy": m_disk_copy, "router_disk_copy_info": m_disk_copy_info,
    "router_admin_password": m_admin_password, "router_wifi_info": m_wifi_info,
    "router_wifi_setting": m_wifi_setting, "router_wan_info": m_wan_info,
    "router_wan_setting": m_wan_setting, "router_apclient_scanning": m_apclient_scanning,
    "router_apclient_setting": m_apclient_setting, "router_assoc_dev_info": m_assoc_dev_info,
    "router_equip_internet": equip("internet"), "router_equip_storage": equip("storage"),
    "router_lan_version": m_lan_version, "router_version": m_version, "router_restart": m_restart,
}
# Methods answered without a session (the app sends these before or without logging in).
NO_SESSION = {"router_login", "router_gen_token", "router_lan_version", "router_version", "router_admin_password"}


def dispatch(req, ip):
    """One JSON-RPC request (dict) -> reply dict. Shared by HTTP and any other transport."""
    rid = req.get("id")
    method = req.get("method")
    params = req.get("params") or {}
    session = req.get("r_session") or params.get("r_session")
    user = SESSIONS.get(session)
    try:
        if method not in METHODS:
            raise Fail(100)
        if user is None and method not in NO_SESSION:
            raise Fail(203)
        if user not in (None, "admin") and method in ADMIN_ONLY:
            raise Fail(204)
        result = METHODS[method](params, {"user": user, "ip": ip, "session": session})
        return {"id": rid, "result": result}
    except Fail as e:
        return {"id": rid, "error": e.code}
    except (OSError, ValueError, TypeError) as e:
        print("nas-standin: %s failed: %r" % (method, e), flush=True)
        return {"id": rid, "error": 11}


class Handler(http.server.BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_POST(self):
        if self.path.split("?")[0] != "/kimax.cgi":
            return self.send_error(404)
        try:
            req = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
            reply = dispatch(req, self.client_address[0])
        except ValueError:
            reply = {"id": None, "error": 10}
        body = json.dumps(reply).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        pass


def discovery(port):
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    sock.setsockopt(socket.SOL_SOCKET, socket.SO_BROADCAST, 1)
    sock.bind(("0.0.0.0", port))
    while True:
        data, addr = sock.recvfrom(4096)
        try:
            ask = json.loads(data.decode("utf-8"))
        except ValueError:
            ask = {}
        if isinstance(ask, dict) and ask.get("sysId") not in (None, STATE["sysId"]):
            continue
        reply = {"host": ENV("NAS_HOST", "127.0.0.1"), "sysId": STATE["sysId"], "name": STATE["name"],
                 "version": STATE["version"], "versionCode": STATE["versionCode"], "state": 1}
        sock.sendto(json.dumps(reply).encode(), addr)


def mqtt_link(url):
    """Remote access: a minimal MQTT 3.1.1 client that subscribes to /<companyId>/<pid>/<sysId>/in
    and answers each request there on the matching /out topic ({token, sysId, data} wrappers are
    unwrapped)."""
    host, port = re.match(r"^(?:tcp://)?([^:/]+):?(\d*)", url).groups()
    while True:
        try:
            mqtt_session(host, int(port or 1883))
        except OSError:
            pass
        time.sleep(2)


def mqtt_session(host, port):
    sock = socket.create_connection((host, port), timeout=10)
    send_lock = threading.Lock()

    def text(s):
        b = s.encode()
        return struct.pack("!H", len(b)) + b

    def send(kind, body):
        n, length = len(body), b""
        while True:
            length += bytes([n % 128 | (128 if n >= 128 else 0)])
            n //= 128
            if not n:
                break
        with send_lock:
            sock.sendall(bytes([kind]) + length + body)

    def recv(n):
        buf = b""
        while len(buf) < n:
            chunk = sock.recv(n - len(buf))
            if not chunk:
                raise OSError("broker closed the connection")
            buf += chunk
        return buf

    def answer(topic, payload):
        try:
            req = json.loads(payload.decode("utf-8"))
            reply = dispatch(req.get("data") if isinstance(req.get("data"), dict) else req, host)
        except ValueError:
            return
        send(0x30, text(topic[:-3] + "/out") + json.dumps(reply).encode())

    send(0x10, text("MQTT") + bytes([4, 2]) + struct.pack("!H", 60) + text("nas-" + STATE["sysId"]))
    sock.settimeout(30)
    subscribed = False
    while True:
        try:
            head = recv(1)[0]
        except socket.timeout:
            send(0xC0, b"")
            continue
        n, mult = 0, 1
        while True:
            b = recv(1)[0]
            n += (b & 127) * mult
            mult *= 128
            if not b & 128:
                break
        body = recv(n)
        kind = head >> 4
        if kind == 2 and not subscribed:  # CONNACK
            if body[1] != 0:
                raise OSError("broker refused the connection")
            topic = "/%s/%s/%s/in" % (STATE["product"]["companyId"], STATE["pid"], STATE["sysId"])
            send(0x82, struct.pack("!H", 1) + text(topic) + bytes([1]))
            subscribed = True
        elif kind == 3:  # PUBLISH
            qos = (head >> 1) & 3
            tlen = struct.unpack("!H", body[:2])[0]
            topic, rest = body[2:2 + tlen].decode(), body[2 + tlen:]
            if qos:
                send(0x40, rest[:2])
                rest = rest[2:]
            if topic.endswith("/in"):
                threading.Thread(target=answer, args=(topic, rest), daemon=True).start()


# ---------------------------------------------------------------- remote file relay (TCP 30333)
BIG_FILE_MD5 = "2a0ea3f4980ef19f0140d619b8c8350f"  # sent instead of an MD5 for files over 100 MiB


class Relay(socketserver.StreamRequestHandler):
    """One session of the app's remote file streams. Packet: 10-byte header [version, type,
    seq uint32, body length uint16, 0, 0] (big-endian), then the body: JSON, or file bytes for
    type 0. Connect 4 {sysId, userId, taskId} -> 5; exchange 9 -> 10: read {filePath, type 4}
    -> {size}, write {path, name, md5, size, type 2} -> {ops: 0}, else {"error": code}.
    Read range 11 {offset, length} -> type-0 packets (at most 65535 bytes each, length in all),
    then 13 (client acks 14), or 6 at end of file (client acks 7). Write range 15 {offset, length},
    type-0 packets, then 13 -> 14, or 6 (file complete: size and MD5 checked) -> 7, or 8 {"error": 11}.
    255 closes. Paths map as router_file_list maps them, for the user who opened the task
    (router_file_action 2/3 with this taskId), else admin (remote sessions are admin sessions)."""

    def send(self, kind, body=b""):
        body = json.dumps(body).encode() if isinstance(body, dict) else body
        self.seq += 1
        self.wfile.write(struct.pack("!BBIHH", 4, kind, self.seq, len(body), 0) + body)

    def recv(self):
        head = self.rfile.read(10)
        n = struct.unpack("!H", head[6:8])[0] if len(head) == 10 else -1
        body = self.rfile.read(n) if n > 0 else b""
        if n < 0 or len(body) < n:
            raise EOFError
        return head[1], body

    def handle(self):
        self.seq, self.job, user = 0, None, "admin"
        try:
            while True:
                kind, body = self.recv()
                if kind == 255:
                    return
                if kind == 4:
                    ask = json.loads(body)
                    if ask.get("sysId") != STATE["sysId"]:
                        return self.send(8, {"error": 10})
                    user = TRANSFERS.get(str(ask.get("taskId")), {}).get("user") or "admin"
                    self.send(5, {"sysId": STATE["sysId"]})
                elif kind == 9:
                    try:
                        self.send(10, self.exchange(json.loads(body), user))
                    except Fail as e:
                        return self.send(10, {"error": e.code})
                elif kind == 11 and self.job and self.job["mode"] == "r":
                    self.read_range(json.loads(body))
                elif kind == 15 and self.job and self.job["mode"] == "w":
                    if not self.write_range(json.loads(body)):
                        return
                elif kind not in (7, 14):  # acks of our 6 / 13 need no answer
                    return self.send(8, {"error": 10})
        except (EOFError, OSError, ValueError, TypeError, KeyError):
            pass
        finally:
            if self.job:
                self.job["file"].close()

    def exchange(self, req, user):
        if req.get("type") == 4:
            real = real_path(req.get("filePath"), user)
            if not os.path.isfile(real):
                raise Fail(10)
            self.job = {"mode": "r", "file": open(real, "rb")}
            return {"size": os.path.getsize(real)}
        if req.get("type") == 2:
            folder, name = real_path(req.get("path"), user), req.get("name") or ""
            real = os.path.join(folder, name)
            if not os.path.isdir(folder) or "/" in name or name in ("", ".", "..") or os.path.isdir(real):
                raise Fail(10)
            self.job = {"mode": "w", "file": open(real, "wb"), "real": real,
                        "md5": str(req.get("md5") or "").lower(), "size": int(req.get("size") or 0)}
            return {"ops": 0}  # the client starts over from byte 0
        raise Fail(10)

    def read_range(self, rng):
        f, left = self.job["file"], max(0, int(rng["length"]))
        f.seek(int(rng["offset"]))
        while left > 0:
            buf = f.read(min(left, 65535))
            if not buf:
                break
            self.send(0, buf)
            left -= len(buf)
        self.send(6 if f.tell() >= os.fstat(f.fileno()).st_size else 13)

    def write_range(self, rng):
        f, left = self.job["file"], int(rng["length"])
        f.seek(int(rng["offset"]))
        kind, body = self.recv()
        while kind == 0 and len(body) <= left:
            f.write(body)
            left -= len(body)
            kind, body = self.recv()
        if kind == 13:
            self.send(14)
            return True
        if kind == 6:
            f.flush()
            job = self.job
            ok = os.path.getsize(job["real"]) == job["size"] and (job["md5"] == BIG_FILE_MD5 or
                                                                   md5_of(job["real"]) == job["md5"])
            if ok:
                self.send(7)
                return True
            f.close()
            os.remove(job["real"])
            self.job = None
            self.send(8, {"error": 11})
        else:
            self.send(8, {"error": 10})
        return False


def md5_of(path):
    h = hashlib.md5()
    with open(path, "rb") as f:
        for chunk in iter(lambda: f.read(1 << 20), b""):
            h.update(chunk)
    return h.hexdigest()


def main():
    global ROOT
    ap = argparse.ArgumentParser(description="NAS device stand-in")
    ap.add_argument("--root", default=ENV("NAS_ROOT", "/tmp/nas-standin"))
    ap.add_argument("--port", type=int, default=int(ENV("NAS_HTTP_PORT", "80")))
    ap.add_argument("--discover-port", type=int, default=int(ENV("NAS_DISCOVER_PORT", "9601")))
    args = ap.parse_args()
    ROOT = os.path.abspath(args.root)
    load()
    for user, pwd in STATE["passwords"].items():
        smb_password(user, pwd)
    threading.Thread(target=discovery, args=(args.discover_port,), daemon=True).start()
    threading.Thread(target=mqtt_link, args=(ENV("NAS_MQTT_URL", "tcp://127.0.0.1:1883"),), daemon=True).start()
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    relay = socketserver.ThreadingTCPServer((ENV("NAS_BIND", "127.0.0.1"), 30333), Relay)
    relay.daemon_threads = True
    threading.Thread(target=relay.serve_forever, daemon=True).start()
    server = http.server.ThreadingHTTPServer((ENV("NAS_BIND", "127.0.0.1"), args.port), Handler)
    server.daemon_threads = True
    print("nas-standin: sysId %s, http %d, discovery %d, relay 30333, root %s" % (STATE["sysId"], args.port,
                                                                                  args.discover_port, ROOT), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
