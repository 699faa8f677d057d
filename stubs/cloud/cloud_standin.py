#!/usr/bin/python3
"""Cloud account server stand-in (Python 3, standard library only).

Stands in for the cloud that the app reaches through UserApiImpl / ApiNetWorkHttpImpl
(base URL from the Java property nas.cloud.url, default http://127.0.0.1:8090/).

Wire format: POST <base><url> with {"action": ..., "p": {...}}; reply
{"code": int, "desc": str, "result": any}. 2xxx/3xxx codes are successes, 4xxx/5xxx refusals.
The urls are "User", "Code", "Device" and "Version"; the actions are listed in ACTIONS below.

It does the work itself: accounts (salted password hashes) in <state>/db.json, tokens it issues
and checks, SMS / e-mail / picture codes it generates (SMS and e-mail codes are written to the log
and to <state>/codes/<account>.txt, picture codes are served as PNG images and also written to
<state>/codes/pic-<codeToken>.txt), third-party identities by openid, bound devices per user,
uploaded avatars (stored in <state>/avatars/ and served), and version checks answered from the
update packages in <state>/updates/app/ and <state>/updates/device/ (served under /files/).

Device metadata per sysId comes from devices that report themselves (action Device/reportDevice;
online for two minutes after each report), from JSON files <state>/devices/*.json, and from the
files named by --device-file (default: the NAS stand-in's state file $NAS_ROOT/state.json, whose
sysId, name, version, versionCode and pid = productId are used). A device from a file without an
"online"/"state" field counts as online while it answers a discovery datagram (--nas-discovery).
The log is <state>/cloud.log (and stdout).

Usage: cloud_standin.py [--host 127.0.0.1] [--port 8090] [--state /tmp/cloud-standin]
                        [--device-file PATH]... [--nas-discovery 127.0.0.1:9601]
"""

import argparse
import base64
import glob
import hashlib
import json
import os
import random
import re
import secrets
import socket
import struct
import sys
import threading
import time
import urllib.parse
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

STATE = "/tmp/cloud-standin"
DEVICE_FILES = []
NAS_DISCOVERY = "127.0.0.1:9601"
LOCK = threading.RLock()
DB = None

CODE_TTL = 10 * 60          # a code is good for ten minutes
CODE_RESEND = 60            # one code per account per minute
CODE_PER_DAY = 10           # and ten a day
TEMP_TOKEN_TTL = 30 * 60
ONLINE_WINDOW = 120         # a reported device counts as online this long after its last report

# bind types as the client numbers them (UserInfo.getBindInfoByType)
BIND_PHONE, BIND_QQ, BIND_WECHAT, BIND_EMAIL, BIND_FACEBOOK, BIND_TWITTER = range(6)
# third parties: user key, client id field, bind type, unbind type, bind error codes (fail, taken)
PARTIES = {
    "qq": ("qId", BIND_QQ, "3", 4801, 4805, 2114),
    "wechat": ("weId", BIND_WECHAT, "4", 4901, 4905, 2115),
    "facebook": ("fId", BIND_FACEBOOK, "6", 4601, 4605, 2116),
    "twitter": ("tId", BIND_TWITTER, "5", 4701, 4705, 2117),
}


class Reply(Exception):
    """Ends an action with a code, a description and a result."""

    def __init__(self, code, desc="", result=None):
        super().__init__(desc)
        self.code = code
        self.desc = desc
        self.result = result


def log(msg):
    line = time.strftime("%Y-%m-%d %H:%M:%S ") + msg
    print(line, flush=True)
    try:
        with open(os.path.join(STATE, "cloud.log"), "a", encoding="utf-8") as f:
            f.write(line + "\n")
    except OSError:
        pass


# ------------------------------------------------------------------ storage

def load_db():
    path = os.path.join(STATE, "db.json")
    if os.path.exists(path):
        with open(path, encoding="utf-8") as f:
            return json.load(f)
    return {"nextUserId": 10001, "users": {}, "tokens": {}, "tempTokens": {}, "usedTempTokens": {},
            "codes": {}, "sent": {}, "picCodes": {}, "devices": {}, "deviceOwners": {}}


def save_db():
    path = os.path.join(STATE, "db.json")
    tmp = path + ".tmp"
    with open(tmp, "w", encoding="utf-8") as f:
        json.dump(DB, f, indent=1, ensure_ascii=False)
    os.replace(tmp, path)


def write_code_file(name, code):
    d = os.path.join(STATE, "codes")
    os.makedirs(d, exist_ok=True)
    safe = re.sub(r"[^0-9A-Za-z@._+-]", "_", name)
    with open(os.path.join(d, safe + ".txt"), "w", encoding="utf-8") as f:
        f.write(code + "\n")


# ------------------------------------------------------------------ helpers

def s(p, key):
    v = p.get(key)
    if v is None:
        return ""
    return str(v).strip()


def hash_pwd(pwd, salt=None):
    salt = salt or secrets.token_hex(8)
    return salt + "$" + hashlib.sha256((salt + pwd).encode("utf-8")).hexdigest()


def check_pwd(stored, pwd):
    if not stored:
        return False
    salt = stored.split("$", 1)[0]
    return hash_pwd(pwd, salt) == stored


def pwd_ok(pwd):
    """6 to 20 printable ASCII characters, no spaces, not all the same."""
    return (6 <= len(pwd) <= 20 and all(33 <= ord(c) < 127 for c in pwd)
            and len(set(pwd)) > 1)


def email_ok(email):
    return re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", email) is not None


def mobile_ok(mobile):
    return re.fullmatch(r"\d{5,15}", mobile) is not None


def find_user(field, value):
    if not value:
        return None
    for u in DB["users"].values():
        if u.get(field) == value:
            return u
    return None


def find_party(party, openid):
    if not openid:
        return None
    for u in DB["users"].values():
        ident = u.get(party)
        if ident and ident.get("openid") == openid:
            return u
    return None


def user_by_token(p, user_id_key="userId"):
    """The user the token was issued to, or None; a userId given beside it must match."""
    entry = DB["tokens"].get(s(p, "token"))
    if not entry:
        return None
    u = DB["users"].get(entry["userId"])
    if u is None:
        return None
    uid = s(p, user_id_key)
    if uid and uid != u["userId"]:
        return None
    return u


def issue_token(u, imei):
    token = secrets.token_hex(16)
    DB["tokens"][token] = {"userId": u["userId"], "imei": imei, "issued": int(time.time())}
    return token


def new_user(user_name):
    uid = str(DB["nextUserId"])
    DB["nextUserId"] += 1
    u = {"userId": uid, "userName": user_name, "password": "", "email": "", "mobile": "",
         "countryCode": "", "avatar": "", "created": int(time.time())}
    DB["users"][uid] = u
    return u


def base_url(handler):
    host = handler.headers.get("Host") or "%s:%d" % handler.server.server_address[:2]
    return "http://" + host + "/"


def avatar_url(handler, u):
    a = u.get("avatar") or ""
    if not a:
        return None
    if a.startswith("http://") or a.startswith("https://"):
        return a
    return base_url(handler) + "files/avatars/" + urllib.parse.quote(a)


def user_json(handler, u):
    """The user as UserInfo reads it."""
    binds = []
    if u.get("mobile"):
        binds.append({"type": BIND_PHONE, "name": u["mobile"], "headUrl": ""})
    if u.get("email"):
        binds.append({"type": BIND_EMAIL, "name": u["email"], "headUrl": ""})
    out = {"userId": u["userId"], "userName": u["userName"], "avatar": avatar_url(handler, u),
           "email": u.get("email", ""), "mobile": u.get("mobile", ""),
           # the client reads this flag as "no password set yet" (it then hides
           # "change password" and offers to set one)
           "password_had_set": not u.get("password")}
    for party, (field, btype, _, _, _, _) in PARTIES.items():
        ident = u.get(party)
        out[field] = ident["openid"] if ident else ""
        if ident:
            binds.append({"type": btype, "name": ident.get("nickname", ""),
                          "headUrl": ident.get("avatarUrl", "")})
    out["binds"] = binds
    return out


def login_result(handler, u, imei):
    return {"token": issue_token(u, imei), "user": user_json(handler, u)}


def identity_count(u):
    n = sum(1 for party in PARTIES if u.get(party))
    if u.get("password"):
        n += (1 if u.get("mobile") else 0) + (1 if u.get("email") else 0)
    return n


# ------------------------------------------------------------------ codes

def send_code(account, lang, kind):
    """Rate-limits, makes a six-digit code, 'delivers' it to the log and the codes folder."""
    now = time.time()
    sent = [t for t in DB["sent"].get(account, []) if now - t < 86400]
    if sent and now - sent[-1] < CODE_RESEND:
        raise Reply(4007, "a code was sent less than 60 seconds ago")
    if len(sent) >= CODE_PER_DAY:
        raise Reply(4013, "too many codes today")
    code = "%06d" % secrets.randbelow(1000000)
    sent.append(now)
    DB["sent"][account] = sent
    DB["codes"][account] = {"code": code, "time": now}
    write_code_file(account, code)
    log("%s to %s (lang %s): verification code %s" % (kind, account, lang or "-", code))


def take_code(account, code):
    entry = DB["codes"].get(account)
    if not entry or not code or entry["code"] != code or time.time() - entry["time"] > CODE_TTL:
        return False
    del DB["codes"][account]
    return True


def new_temp_token(account):
    t = secrets.token_hex(16)
    DB["tempTokens"][t] = {"account": account, "time": time.time()}
    return t


def take_temp_token(t, account=None):
    """The temp token's entry if valid (for this account, when the token names one), consumed."""
    entry = DB["tempTokens"].get(t)
    if not entry or time.time() - entry["time"] > TEMP_TOKEN_TTL:
        return None
    if entry["account"] is not None and account is not None and entry["account"] != account:
        return None
    del DB["tempTokens"][t]
    return entry


# 5x7 digit glyphs for the picture code
GLYPHS = {
    "0": ["01110", "10001", "10011", "10101", "11001", "10001", "01110"],
    "1": ["00100", "01100", "00100", "00100", "00100", "00100", "01110"],
    "2": ["01110", "10001", "00001", "00010", "00100", "01000", "11111"],
    "3": ["11110", "00001", "00001", "01110", "00001", "00001", "11110"],
    "4": ["00010", "00110", "01010", "10010", "11111", "00010", "00010"],
    "5": ["11111", "10000", "11110", "00001", "00001", "10001", "01110"],
    "6": ["00110", "01000", "10000", "11110", "10001", "10001", "01110"],
    "7": ["11111", "00001", "00010", "00100", "01000", "01000", "01000"],
    "8": ["01110", "10001", "10001", "01110", "10001", "10001", "01110"],
    "9": ["01110", "10001", "10001", "01111", "00001", "00010", "01100"],
}


def code_png(text, scale=4):
    w, h = 8 + len(text) * 6 * scale, 8 + 7 * scale + 8
    rng = random.Random(text)
    px = [[(235, 240, 245)] * w for _ in range(h)]
    for _ in range(w * h // 12):
        px[rng.randrange(h)][rng.randrange(w)] = (190, 200, 210)
    for i, ch in enumerate(text):
        x0, y0 = 4 + i * 6 * scale + rng.randrange(scale), 4 + rng.randrange(8)
        for gy, row in enumerate(GLYPHS[ch]):
            for gx, bit in enumerate(row):
                if bit == "1":
                    for dy in range(scale):
                        for dx in range(scale):
                            px[y0 + gy * scale + dy][x0 + gx * scale + dx] = (30, 60, 120)
    raw = b"".join(b"\x00" + bytes(c for p in row for c in p) for row in px)

    def chunk(kind, data):
        c = kind + data
        return struct.pack(">I", len(data)) + c + struct.pack(">I", zlib.crc32(c) & 0xffffffff)

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


# ------------------------------------------------------------------ devices

def device_files():
    files = sorted(glob.glob(os.path.join(STATE, "devices", "*.json")))
    for pattern in DEVICE_FILES:
        files.extend(sorted(glob.glob(pattern)))
    return files


def probe(sys_id):
    """Whether the device answers a discovery datagram for its sysId (the NAS stand-in does)."""
    if not NAS_DISCOVERY:
        return False
    host, _, port = NAS_DISCOVERY.rpartition(":")
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    try:
        sock.settimeout(0.5)
        sock.sendto(json.dumps({"sysId": sys_id}).encode(), (host, int(port)))
        while True:
            data, _ = sock.recvfrom(4096)
            reply = json.loads(data.decode("utf-8"))
            if isinstance(reply, dict) and str(reply.get("sysId")) == sys_id:
                return True
    except (OSError, ValueError):
        return False
    finally:
        sock.close()


def normalize_device(d):
    """Device metadata in the form getBindDevice answers with (the fields SingletonSetting reads)."""
    product = d.get("product") or {}
    company = product.get("company") or (d.get("company") if isinstance(d.get("company"), dict) else {})
    sys_id = str(d.get("sysId") or "")
    return {
        "sysId": sys_id,
        "deviceId": str(d.get("deviceId") or sys_id),
        "name": str(d.get("name") or sys_id),
        "version": str(d.get("version") or ""),
        "versionCode": int(d.get("versionCode") or 0),
        "productId": str(d.get("productId") or product.get("productId") or d.get("pid") or ""),
        "product": {
            "companyId": str(product.get("companyId") or d.get("companyId") or ""),
            "deviceTypeId": int(product.get("deviceTypeId") or d.get("deviceTypeId") or 0),
            "model": str(product.get("model") or d.get("model") or ""),
            "desc": str(product.get("desc") or d.get("desc") or ""),
            "company": {
                "name": str(company.get("name") or ""),
                "officeSite": str(company.get("officeSite") or ""),
                "shortName": str(company.get("shortName") or ""),
            },
        },
    }


def device_meta(sys_id):
    """(metadata, online) for a sysId: a device's own report wins over the device files."""
    reported = DB["devices"].get(sys_id)
    if reported:
        online = time.time() - reported.get("lastSeen", 0) < ONLINE_WINDOW
        return reported["meta"], online
    for path in device_files():
        try:
            with open(path, encoding="utf-8") as f:
                data = json.load(f)
        except (OSError, ValueError):
            continue
        for d in data if isinstance(data, list) else [data]:
            if isinstance(d, dict) and str(d.get("sysId")) == sys_id:
                if "online" in d or "state" in d:
                    online = bool(d.get("online", d.get("state")))
                else:
                    online = probe(sys_id)
                return normalize_device(d), online
    return None, False


# ------------------------------------------------------------------ update packages

PKG_NAME = re.compile(r"^(?P<prefix>.+?)-(?P<version>\d[^-]*)-(?P<code>\d+)\.[^.]+$")


def packages(kind):
    """Update packages of a kind: version facts from <file>.json beside it or the file name
    PREFIX-VERSION-VCODE.EXT (the prefix is the package name for apps, the productId for devices)."""
    out = []
    folder = os.path.join(STATE, "updates", kind)
    for path in sorted(glob.glob(os.path.join(folder, "*"))):
        if path.endswith(".json") or not os.path.isfile(path):
            continue
        info = {}
        m = PKG_NAME.match(os.path.basename(path))
        if m:
            info = {"prefix": m.group("prefix"), "version": m.group("version"),
                    "v_code": int(m.group("code"))}
        side = path + ".json"
        if os.path.exists(side):
            with open(side, encoding="utf-8") as f:
                info.update(json.load(f))
        if "v_code" not in info:
            continue
        info["path"] = path
        out.append(info)
    return out


def newest(kind, current_code, match):
    best = None
    for info in packages(kind):
        if not match(info) or int(info["v_code"]) <= current_code:
            continue
        if best is None or int(info["v_code"]) > int(best["v_code"]):
            best = info
    return best


def package_result(handler, kind, info):
    md5 = hashlib.md5()
    with open(info["path"], "rb") as f:
        for block in iter(lambda: f.read(65536), b""):
            md5.update(block)
    version = str(info.get("version", info["v_code"]))
    return {
        "level": int(info.get("level", 0)),
        "md5": md5.hexdigest(),
        "url": base_url(handler) + "files/updates/%s/%s" % (kind, urllib.parse.quote(os.path.basename(info["path"]))),
        "size": os.path.getsize(info["path"]),
        "v_code": int(info["v_code"]),
        "version": version,
        "v_info": info.get("v_info", "版本 %s" % version),
        "en_desc": info.get("en_desc", "Version %s" % version),
    }


def device_product_match(product_id):
    def match(info):
        return str(info.get("productId", info.get("prefix", ""))) == product_id
    return match


# ------------------------------------------------------------------ actions: sign-in

def a_login(h, p):
    account, pwd = s(p, "account"), s(p, "password")
    if not account or not pwd:
        raise Reply(4004, "account and password are required")
    u = find_user("mobile", account) or find_user("email", account) or find_user("userName", account)
    if u is None:
        raise Reply(4117, "account not registered")
    if not u.get("password"):
        raise Reply(4111, "this account has no password")
    if not check_pwd(u["password"], pwd):
        raise Reply(4110, "wrong password")
    return 2001, "login ok", login_result(h, u, s(p, "imei"))


def third_party_login(h, p, party, openid, nickname, avatar, extra):
    if not openid:
        raise Reply(4004, "openid is required")
    u = find_party(party, openid)
    if u is None:
        u = new_user(nickname or party + "_" + openid[-6:])
    ident = {"openid": openid, "nickname": nickname, "avatarUrl": avatar}
    ident.update({k: v for k, v in extra.items() if v not in (None, "")})
    u[party] = ident
    if not u.get("avatar") and avatar:
        u["avatar"] = avatar
    return 2001, "login ok", login_result(h, u, s(p, "imei"))


def a_login_qq(h, p):
    return third_party_login(h, p, "qq", s(p, "openid"), s(p, "nickname"), s(p, "avatarUrl"),
                             {"gender": s(p, "gender"), "expiresIn": s(p, "expiresIn")})


def a_login_wechat(h, p):
    return third_party_login(h, p, "wechat", s(p, "openid"), s(p, "nickname"), s(p, "avatarUrl"),
                             {"unionid": s(p, "unionid"), "sex": p.get("sex"), "country": s(p, "country"),
                              "province": s(p, "province"), "city": s(p, "city")})


def a_login_facebook(h, p):
    return third_party_login(h, p, "facebook", s(p, "fid"), s(p, "nickname"), s(p, "avatarUrl"),
                             {"linkUri": s(p, "linkUri")})


def a_login_twitter(h, p):
    return third_party_login(h, p, "twitter", s(p, "usid"), s(p, "nickname"), "", {})


# ------------------------------------------------------------------ actions: codes

def a_get_pic_code(h, p):
    code = "%04d" % secrets.randbelow(10000)
    token = secrets.token_hex(12)
    DB["picCodes"][token] = {"code": code, "time": time.time()}
    write_code_file("pic-" + token, code)
    log("picture code %s for codeToken %s" % (code, token))
    return 2009, "picture code", {"picCodeUrl": base_url(h) + "files/piccode/%s.png" % token,
                                  "codeToken": token}


def a_check_code(h, p):
    code = s(p, "code")
    if int(p.get("type", 1)) == 0:
        token = s(p, "codeToken")
        entry = DB["picCodes"].get(token)
        if not entry or entry["code"] != code or time.time() - entry["time"] > CODE_TTL:
            raise Reply(4006, "wrong or expired code")
        del DB["picCodes"][token]
        return 2004, "code ok", {"tempToken": new_temp_token(None)}
    account = s(p, "account")
    if not take_code(account, code):
        raise Reply(4006, "wrong or expired code")
    return 2004, "code ok", {"tempToken": new_temp_token(account)}


def a_get_sms_code(h, p):
    mobile, kind = s(p, "mobile"), int(p.get("type", 0))
    if not mobile_ok(mobile):
        raise Reply(4004, "a mobile number is required")
    registered = find_user("mobile", mobile) is not None
    if kind == 0 and registered:
        raise Reply(4008, "mobile number already registered")
    if kind == 1 and not registered:
        raise Reply(4009, "mobile number not registered")
    cc = s(p, "countryCode")
    send_code(mobile, s(p, "lang"), "SMS" + (" (+%s)" % cc if cc else ""))
    return 2003, "code sent", None


def a_get_email_code(h, p):
    email, kind = s(p, "email"), int(p.get("type", 0))
    if not email_ok(email):
        raise Reply(4004, "an e-mail address is required")
    registered = find_user("email", email) is not None
    if kind == 0 and registered:
        raise Reply(4008, "e-mail already registered")
    if kind == 1 and not registered:
        raise Reply(4009, "e-mail not registered")
    send_code(email, s(p, "lang"), "E-mail")
    return 2003, "code sent", None


# ------------------------------------------------------------------ actions: register, passwords

def register(p, field, account, taken_code):
    temp = s(p, "tempToken")
    if temp in DB["usedTempTokens"]:
        raise Reply(5002, "already registered with this verification")
    if find_user(field, account) or find_user("userName", account):
        raise Reply(taken_code, "%s already registered" % field)
    pwd = s(p, "password")
    if not pwd_ok(pwd):
        raise Reply(4005, "password too simple (6-20 characters, not all the same)")
    entry = DB["tempTokens"].get(temp)
    # a picture-code token may register any e-mail; an SMS / e-mail token only its own account
    if not entry or (entry["account"] is None and field != "email"):
        raise Reply(5001, "verification missing or expired")
    if take_temp_token(temp, account) is None:
        raise Reply(5001, "verification missing or expired")
    u = new_user(account)
    u[field] = account
    u["password"] = hash_pwd(pwd)
    if field == "mobile":
        u["countryCode"] = s(p, "countryCode")
    DB["usedTempTokens"][temp] = u["userId"]
    log("registered user %s (%s %s)" % (u["userId"], field, account))
    return 2002, "registered", {"userId": u["userId"]}


def a_register_email(h, p):
    email = s(p, "email")
    if not email_ok(email):
        raise Reply(5001, "an e-mail address is required")
    return register(p, "email", email, 5005)


def a_register_mobile(h, p):
    mobile = s(p, "mobile")
    if not mobile_ok(mobile):
        raise Reply(5001, "a mobile number is required")
    return register(p, "mobile", mobile, 5007)


def a_forgot_password(h, p):
    account = s(p, "account")
    u = find_user("mobile", account) or find_user("email", account)
    if u is None:
        raise Reply(4009, "account not registered")
    pwd = s(p, "password")
    if not pwd_ok(pwd):
        raise Reply(4005, "password too simple (6-20 characters, not all the same)")
    entry = DB["tempTokens"].get(s(p, "tempToken"))
    if not entry or entry["account"] != account or take_temp_token(s(p, "tempToken"), account) is None:
        raise Reply(4014, "verification of this account failed")
    u["password"] = hash_pwd(pwd)
    return 2102, "password reset", None


def a_set_password(h, p):
    u = user_by_token(p)
    if u is None:
        raise Reply(4104, "not signed in")
    if u.get("password"):
        raise Reply(4107, "a password is already set")
    if not u.get("mobile") and not u.get("email"):
        raise Reply(4109, "bind a mobile number or e-mail first")
    pwd = s(p, "password")
    if not pwd_ok(pwd):
        raise Reply(4104, "password too simple (6-20 characters, not all the same)")
    u["password"] = hash_pwd(pwd)
    return 2104, "password set", None


def a_update_password(h, p):
    u = user_by_token(p)
    if u is None:
        raise Reply(4002, "token invalid")
    if not check_pwd(u.get("password"), s(p, "oldPassword")):
        raise Reply(4014, "old password wrong")
    pwd = s(p, "newPassword")
    if not pwd_ok(pwd):
        raise Reply(4005, "password too simple (6-20 characters, not all the same)")
    u["password"] = hash_pwd(pwd)
    # other sessions end with a password change
    for t in [t for t, e in DB["tokens"].items() if e["userId"] == u["userId"] and t != s(p, "token")]:
        del DB["tokens"][t]
    return 2103, "password changed", None


IMAGE_TYPES = [(b"\x89PNG\r\n\x1a\n", "png"), (b"\xff\xd8\xff", "jpg"), (b"GIF8", "gif"), (b"BM", "bmp")]


def a_upload_avatar(h, p):
    u = user_by_token(p)
    if u is None:
        raise Reply(4002, "token invalid")
    try:
        data = base64.b64decode(s(p, "data"), validate=True)
    except ValueError:
        raise Reply(4015, "image data is not base64")
    ext = next((e for magic, e in IMAGE_TYPES if data.startswith(magic)), None)
    if ext is None and data[:4] == b"RIFF" and data[8:12] == b"WEBP":
        ext = "webp"
    if ext is None:
        raise Reply(4015, "not an image")
    d = os.path.join(STATE, "avatars")
    os.makedirs(d, exist_ok=True)
    name = "%s-%d.%s" % (u["userId"], int(time.time() * 1000), ext)
    with open(os.path.join(d, name), "wb") as f:
        f.write(data)
    u["avatar"] = name
    log("avatar of user %s stored as %s (%d bytes)" % (u["userId"], name, len(data)))
    return 2105, "avatar stored", avatar_url(h, u)


# ------------------------------------------------------------------ actions: account binds

def a_bind_mobile(h, p):
    u = user_by_token(p)
    if u is None:
        raise Reply(4113, "not signed in")
    mobile = s(p, "mobile")
    other = find_user("mobile", mobile)
    if other is not None and other is not u:
        raise Reply(4008, "mobile number bound to another account")
    if not mobile_ok(mobile) or not take_code(mobile, s(p, "code")):
        raise Reply(4113, "wrong or expired code")
    u["mobile"] = mobile
    u["countryCode"] = str(p.get("countryCode", ""))
    if not u.get("password"):
        return 2007, "mobile bound; no password set yet", user_json(h, u)
    return 2113, "mobile bound", user_json(h, u)


def a_bind_email(h, p):
    u = user_by_token(p)
    email = s(p, "email")
    if u is None or not email_ok(email):
        raise Reply(4112, "not signed in or not an e-mail address")
    other = find_user("email", email)
    if other is not None and other is not u:
        raise Reply(4116, "e-mail bound to another account")
    u["email"] = email
    if not u.get("password"):
        return 2007, "e-mail bound; no password set yet", user_json(h, u)
    return 2112, "e-mail bound", user_json(h, u)


def bind_party(h, p, party, openid, nickname, avatar, extra):
    _, _, _, fail, taken, ok = PARTIES[party]
    u = user_by_token(p)
    if u is None or not openid:
        raise Reply(fail, "not signed in or no openid")
    other = find_party(party, openid)
    if other is not None and other is not u:
        raise Reply(taken, "bound to another account")
    ident = {"openid": openid, "nickname": nickname, "avatarUrl": avatar}
    ident.update({k: v for k, v in extra.items() if v not in (None, "")})
    u[party] = ident
    return ok, "bound", user_json(h, u)


def a_bind_qq(h, p):
    return bind_party(h, p, "qq", s(p, "openid"), s(p, "nickname"), s(p, "avatarUrl"),
                      {"gender": s(p, "gender"), "province": s(p, "province")})


def a_bind_wechat(h, p):
    return bind_party(h, p, "wechat", s(p, "openid"), s(p, "nickname"), s(p, "avatarUrl"),
                      {"unionid": s(p, "unionid"), "sex": p.get("sex"), "country": s(p, "country"),
                       "province": s(p, "province"), "city": s(p, "city")})


def a_bind_facebook(h, p):
    return bind_party(h, p, "facebook", s(p, "fid"), s(p, "nickname"), s(p, "avatarUrl"),
                      {"linkUri": s(p, "linkUri")})


def a_bind_twitter(h, p):
    return bind_party(h, p, "twitter", s(p, "usid"), s(p, "nickname"), "", {})


def a_unbind_account(h, p):
    u = user_by_token(p)
    kind = s(p, "type")
    field = {"1": "mobile", "2": "email"}.get(kind)
    party = next((k for k, v in PARTIES.items() if v[2] == kind), None)
    if u is None or (field is None and party is None):
        raise Reply(4303, "not signed in or unknown type")
    if (field and not u.get(field)) or (party and not u.get(party)):
        raise Reply(4303, "not bound")
    trial = dict(u)
    if field:
        trial[field] = ""
    else:
        trial[party] = None
    if identity_count(trial) == 0:
        raise Reply(4305, "the last way to sign in cannot be unbound")
    if field:
        u[field] = ""
    else:
        u.pop(party, None)
    return 2303, "unbound", user_json(h, u)


# ------------------------------------------------------------------ actions: devices

def owner_of(sys_id):
    uid = DB["deviceOwners"].get(sys_id)
    return DB["users"].get(uid) if uid else None


def a_report_device(h, p):
    """A device reports itself (metadata and that it is online)."""
    sys_id = s(p, "sysId")
    if not sys_id:
        raise Reply(4004, "sysId is required")
    DB["devices"][sys_id] = {"meta": normalize_device(p), "lastSeen": time.time()}
    return 2010, "reported", None


def a_bind_device(h, p):
    u = user_by_token(p)
    if u is None:
        raise Reply(4012, "not signed in")
    sys_id = s(p, "sysId")
    meta, _ = device_meta(sys_id)
    if not sys_id or meta is None:
        raise Reply(5009, "unknown device")
    owner = owner_of(sys_id)
    if owner is not None and owner is not u:
        raise Reply(5012, json.dumps({"account": owner["userName"]}, ensure_ascii=False))
    DB["deviceOwners"][sys_id] = u["userId"]
    log("device %s bound to user %s" % (sys_id, u["userId"]))
    return 2006, "device bound", None


def a_unbind_device(h, p):
    u = user_by_token(p)
    sys_id = s(p, "sysId")
    if u is None or owner_of(sys_id) is not u:
        raise Reply(5010, "device not bound to this account")
    del DB["deviceOwners"][sys_id]
    DB.setdefault("deviceNames", {}).pop(sys_id, None)
    log("device %s unbound from user %s" % (sys_id, u["userId"]))
    return 2007, "device unbound", None


def a_get_bind_device(h, p):
    u = user_by_token(p)
    if u is None:
        raise Reply(4002, "token invalid")
    out = []
    for sys_id, uid in sorted(DB["deviceOwners"].items()):
        if uid != u["userId"]:
            continue
        meta, online = device_meta(sys_id)
        if meta is None:
            continue
        d = json.loads(json.dumps(meta))
        d["name"] = DB.get("deviceNames", {}).get(sys_id) or d["name"]
        d["state"] = 1 if online else 0
        d["isNeedUpdate"] = newest("device", d["versionCode"], device_product_match(d["productId"])) is not None
        out.append(d)
    if not out:
        raise Reply(5003, "no device bound")
    return 2005, "devices", out


def a_rename_device(h, p):
    u = user_by_token(p)
    sys_id, name = s(p, "sysId"), s(p, "name")
    if u is None or owner_of(sys_id) is not u or not name:
        raise Reply(5013, "cannot rename this device")
    DB.setdefault("deviceNames", {})[sys_id] = name
    return 2008, "device renamed", None


# ------------------------------------------------------------------ actions: versions

def a_app_check_version(h, p):
    pkg = s(p, "packageName")

    def match(info):
        return str(info.get("package", info.get("prefix", pkg))) == pkg

    best = newest("app", int(p.get("versionCode") or 0), match)
    if best is None:
        return 3101, "latest version", None
    return 3100, "new version", package_result(h, "app", best)


def device_check(h, product_id, current):
    best = newest("device", current, device_product_match(product_id))
    if best is None:
        return 3103, "latest version", None
    return 3102, "new version", package_result(h, "device", best)


def a_device_check_version(h, p):
    device_id = s(p, "deviceId")
    for sys_id in list(DB["deviceOwners"]) + list(DB["devices"]):
        meta, _ = device_meta(sys_id)
        if meta and meta["deviceId"] == device_id:
            return device_check(h, s(p, "productId") or meta["productId"], meta["versionCode"])
    raise Reply(5009, "unknown device")


def a_device_check_version_lan(h, p):
    return device_check(h, s(p, "productId"), int(p.get("versionCode") or 0))


ACTIONS = {
    ("User", "login"): a_login,
    ("User", "loginQQ"): a_login_qq,
    ("User", "loginWechat"): a_login_wechat,
    ("User", "loginFacebook"): a_login_facebook,
    ("User", "loginTwitter"): a_login_twitter,
    ("User", "registerByEmail"): a_register_email,
    ("User", "registerByMobile"): a_register_mobile,
    ("User", "forgotPassword"): a_forgot_password,
    ("User", "setPassword"): a_set_password,
    ("User", "updatePassword"): a_update_password,
    ("User", "uploadAvatar"): a_upload_avatar,
    ("User", "bindMobile"): a_bind_mobile,
    ("User", "bindEmail"): a_bind_email,
    ("User", "bindQQ"): a_bind_qq,
    ("User", "bindWechat"): a_bind_wechat,
    ("User", "bindFacebook"): a_bind_facebook,
    ("User", "bindTwitter"): a_bind_twitter,
    ("User", "unbindAccount"): a_unbind_account,
    ("Code", "getPicCode"): a_get_pic_code,
    ("Code", "checkCode"): a_check_code,
    ("Code", "getSmsCode"): a_get_sms_code,
    ("Code", "getEmailCode"): a_get_email_code,
    ("Device", "bindDevice"): a_bind_device,
    ("Device", "unbindDevice"): a_unbind_device,
    ("Device", "getBindDevice"): a_get_bind_device,
    ("Device", "renameDevice"): a_rename_device,
    ("Device", "reportDevice"): a_report_device,
    ("Version", "appCheckVersion"): a_app_check_version,
    ("Version", "deviceCheckVersion"): a_device_check_version,
    ("Version", "deviceCheckVersionToLan"): a_device_check_version_lan,
}

# fields never written to the log
SECRET_FIELDS = {"password", "oldPassword", "newPassword", "data", "accessToken", "accessTokenSecret",
                 "refreshToken"}


# ------------------------------------------------------------------ HTTP

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        pass

    def send_body(self, status, ctype, body):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def reply(self, code, desc, result):
        body = json.dumps({"code": code, "desc": desc, "result": result}, ensure_ascii=False)
        self.send_body(200, "application/json; charset=utf-8", body.encode("utf-8"))
        return body

    def do_POST(self):
        url = urllib.parse.urlparse(self.path).path.strip("/")
        try:
            length = int(self.headers.get("Content-Length") or 0)
            req = json.loads(self.rfile.read(length).decode("utf-8") or "{}")
            action = str(req.get("action") or "")
            p = req.get("p") or {}
            if not isinstance(p, dict):
                raise ValueError("p is not an object")
        except (ValueError, UnicodeDecodeError) as e:
            self.reply(4000, "bad request: %s" % e, None)
            return
        fn = ACTIONS.get((url, action))
        shown = {k: ("***" if k in SECRET_FIELDS else v) for k, v in p.items()}
        if fn is None:
            log("%s/%s %s -> 4000 unknown action" % (url, action, shown))
            self.reply(4000, "unknown action %s/%s" % (url, action), None)
            return
        with LOCK:
            try:
                code, desc, result = fn(self, p)
            except Reply as r:
                code, desc, result = r.code, r.desc, r.result
            save_db()
        log("%s/%s %s -> %d %s" % (url, action, shown, code, desc))
        self.reply(code, desc, result)

    def do_GET(self):
        path = urllib.parse.unquote(urllib.parse.urlparse(self.path).path)
        m = re.fullmatch(r"/files/piccode/([0-9a-f]+)\.png", path)
        if m:
            with LOCK:
                entry = DB["picCodes"].get(m.group(1))
            if entry is None:
                self.send_body(404, "text/plain", b"no such code\n")
            else:
                self.send_body(200, "image/png", code_png(entry["code"]))
            return
        m = re.fullmatch(r"/files/(avatars|updates/app|updates/device)/([^/]+)", path)
        if m and not m.group(2).startswith("."):
            full = os.path.join(STATE, m.group(1), m.group(2))
            if os.path.isfile(full):
                ctype = {"png": "image/png", "jpg": "image/jpeg", "gif": "image/gif", "bmp": "image/bmp",
                         "webp": "image/webp", "apk": "application/vnd.android.package-archive"}.get(
                    full.rsplit(".", 1)[-1].lower(), "application/octet-stream")
                self.send_response(200)
                self.send_header("Content-Type", ctype)
                self.send_header("Content-Length", str(os.path.getsize(full)))
                self.end_headers()
                if self.command != "HEAD":
                    with open(full, "rb") as f:
                        while True:
                            block = f.read(65536)
                            if not block:
                                break
                            self.wfile.write(block)
                return
        self.send_body(404, "text/plain", b"not found\n")

    do_HEAD = do_GET


def main():
    global STATE, DB, DEVICE_FILES, NAS_DISCOVERY
    ap = argparse.ArgumentParser(description="cloud account server stand-in")
    ap.add_argument("--host", default=os.environ.get("CLOUD_HOST", "127.0.0.1"))
    ap.add_argument("--port", type=int, default=int(os.environ.get("CLOUD_PORT", "8090")))
    ap.add_argument("--state", default=os.environ.get("CLOUD_STATE", "/tmp/cloud-standin"))
    ap.add_argument("--device-file", action="append", default=[],
                    help="JSON file (or glob) with device metadata: an object or a list of objects with sysId"
                         " (default: the NAS stand-in's state file, $NAS_ROOT/state.json)")
    ap.add_argument("--nas-discovery", default=os.environ.get("CLOUD_NAS_DISCOVERY", "127.0.0.1:9601"),
                    help="host:port answering discovery datagrams, probed to tell whether a device is online"
                         " ('' = never probe)")
    args = ap.parse_args()
    STATE = args.state
    DEVICE_FILES = args.device_file or [os.path.join(os.environ.get("NAS_ROOT", "/tmp/nas-standin"), "state.json")]
    NAS_DISCOVERY = args.nas_discovery
    for d in ("", "codes", "avatars", "devices", "updates/app", "updates/device"):
        os.makedirs(os.path.join(STATE, d), exist_ok=True)
    DB = load_db()
    save_db()
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    server.daemon_threads = True
    log("cloud stand-in on http://%s:%d/ state %s" % (args.host, args.port, STATE))
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    sys.exit(main())
