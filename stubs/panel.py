#!/usr/bin/env python3
"""STAND-IN Xtream panel for trying the app on this machine (no real panel can be had here).

Usage: python3 stubs/panel.py PORT   (listens on 127.0.0.1:PORT)

Serves, from catalogue.json beside this file: player_api.php (login and the listing actions,
guide listings made around the current time), the stream paths /live, /movie, /series and
/timeshift (WAV files for movies and episodes, with Range support; HLS playlists over silent MP3
segments for live and catch-up), /playlist.m3u, the update manifests /update/<channel>.json with
their APK files, and one placeholder image for every /img/ path.
"""
import base64, json, math, os, re, struct, sys, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs, unquote

CAT = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "catalogue.json")))
SLOT = 1800  # guide slots of half an hour


def png_placeholder():
    """64x64 PNG: a solid teal disc on a dark grey ground."""
    rows = b""
    for y in range(64):
        row = b"\x00"
        for x in range(64):
            row += b"\x20\x9a\x9a" if (x - 31.5) ** 2 + (y - 31.5) ** 2 < 26 ** 2 else b"\x30\x30\x30"
        rows += row
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 64, 64, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def wav(seconds, hz=440):
    """Mono 16-bit 8 kHz tone."""
    rate = 8000
    pcm = b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * hz * i / rate))) for i in range(rate * seconds))
    return (b"RIFF" + struct.pack("<I", 36 + len(pcm)) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate * 2, 2, 16)
            + b"data" + struct.pack("<I", len(pcm)) + pcm)


def mp3_segment(seconds=2):
    """Silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz): header, then zeroed side info and data."""
    frame = b"\xff\xfb\x90\x00" + b"\x00" * 413
    return frame * int(seconds * 44100 / 1152)


IMG = png_placeholder()
SEG = mp3_segment()


def user(q):
    u = next((x for x in CAT["users"] if x["username"] == q.get("username") and x["password"] == q.get("password")), None)
    return u


def guide(stream_id, now):
    """Half-hour programmes from six hours back to six hours ahead, the same for every call in a slot."""
    first = (int(now) // SLOT - 12) * SLOT
    names = CAT["programmes"]
    out = []
    for i in range(24):
        start = first + i * SLOT
        title = names[(start // SLOT + stream_id) % len(names)]
        b64 = lambda s: base64.b64encode(s.encode()).decode()
        out.append({"id": str(start), "epg_id": str(stream_id), "title": b64(title),
                    "description": b64(f"{title} on channel {stream_id}"),
                    "start_timestamp": str(start), "stop_timestamp": str(start + SLOT)})
    return out


class Panel(BaseHTTPRequestHandler):
    def base(self):
        return "http://" + self.headers.get("Host", "127.0.0.1")

    def send(self, code, body, ctype="application/json", extra=None):
        if isinstance(body, (dict, list)):
            body = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in (extra or {}).items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def send_file(self, data, ctype):
        m = re.match(r"bytes=(\d+)-(\d*)", self.headers.get("Range", ""))
        if not m or int(m.group(1)) >= len(data):
            return self.send(200, data, ctype, {"Accept-Ranges": "bytes"})
        a = int(m.group(1))
        b = int(m.group(2)) if m.group(2) else len(data) - 1
        self.send(206, data[a:b + 1], ctype, {"Content-Range": f"bytes {a}-{b}/{len(data)}", "Accept-Ranges": "bytes"})

    def with_images(self, rows, key):
        return [dict(r, **{key: f"{self.base()}/img/{key}-{r.get('stream_id', r.get('series_id'))}.png"}) for r in rows]

    def api(self, q):
        u = user(q)
        if u is None:
            return self.send(200, {"user_info": {"auth": 0}})
        if u["status"] != "Active":
            return self.send(200, {"user_info": {"auth": 1, "status": u["status"], "username": u["username"],
                                                 "message": f"This subscription is {u['status'].lower()}."}})
        action, cat = q.get("action"), q.get("category_id")
        pick = lambda rows: [r for r in rows if cat is None or r["category_id"] == cat]
        strip = lambda rows, drop: [{k: v for k, v in r.items() if k not in drop} for r in rows]
        now = time.time()
        if action is None:
            return self.send(200, {"user_info": {"auth": 1, "status": "Active", "username": u["username"],
                                                 "exp_date": u["exp_date"], "max_connections": u["max_connections"]},
                                   "server_info": {"url": self.headers.get("Host"), "timestamp_now": int(now)}})
        if action == "get_live_categories": return self.send(200, CAT["live_categories"])
        if action == "get_vod_categories": return self.send(200, CAT["vod_categories"])
        if action == "get_series_categories": return self.send(200, CAT["series_categories"])
        if action == "get_live_streams": return self.send(200, self.with_images(pick(CAT["live"]), "stream_icon"))
        if action == "get_vod_streams": return self.send(200, self.with_images(strip(pick(CAT["movies"]), {"seconds"}), "stream_icon"))
        if action == "get_series": return self.send(200, self.with_images(strip(pick(CAT["series"]), {"seasons"}), "cover"))
        if action == "get_series_info":
            s = next((x for x in CAT["series"] if str(x["series_id"]) == q.get("series_id")), None)
            if s is None: return self.send(200, {"episodes": {}})
            eps = {n: [{"id": e["id"], "title": e["title"], "container_extension": "wav", "season": int(n)} for e in lst]
                   for n, lst in s["seasons"].items()}
            return self.send(200, {"info": {"name": s["name"]}, "episodes": eps})
        if action in ("get_short_epg", "get_simple_data_table"):
            listings = guide(int(q.get("stream_id", "0")), now)
            if action == "get_short_epg":
                listings = [e for e in listings if int(e["stop_timestamp"]) > now][: int(q.get("limit", "4"))]
            return self.send(200, {"epg_listings": listings})
        return self.send(200, [])

    def hls(self, u, p, sid, count):
        lines = ["#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-TARGETDURATION:2", "#EXT-X-MEDIA-SEQUENCE:0"]
        for n in range(count):
            lines += ["#EXTINF:2.0,", f"/live/{u}/{p}/seg/{sid}_{n}.mp3"]
        lines.append("#EXT-X-ENDLIST")
        self.send(200, ("\n".join(lines) + "\n").encode(), "application/vnd.apple.mpegurl")

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        parts = url.path.strip("/").split("/")
        if url.path == "/player_api.php":
            return self.api(q)
        if parts[0] == "img":
            return self.send(200, IMG, "image/png")
        if parts[0] == "update" and len(parts) == 2:
            name = parts[1]
            if name.endswith(".json") and name[:-5] in CAT["updates"]:
                info = dict(CAT["updates"][name[:-5]])
                info["apkUrl"] = f"{self.base()}/update/app-{info['versionCode']}.apk"
                return self.send(200, info)
            m = re.fullmatch(r"app-(\d+)\.apk", name)
            if m:
                return self.send_file(b"PK\x03\x04 stand-in package " + m.group(1).encode() * 20000,
                                      "application/vnd.android.package-archive")
        if url.path == "/playlist.m3u":
            u = user(q) or CAT["users"][0]
            lines = ["#EXTM3U"]
            groups = {c["category_id"]: c["category_name"] for c in CAT["live_categories"]}
            for ch in CAT["live"]:
                lines.append(f'#EXTINF:-1 tvg-id="{ch["epg_channel_id"]}" tvg-logo="{self.base()}/img/m3u-{ch["stream_id"]}.png" '
                             f'group-title="{groups.get(ch["category_id"], "")}",{ch["name"]}')
                lines.append(f"{self.base()}/live/{u['username']}/{u['password']}/{ch['stream_id']}.m3u8")
            return self.send(200, ("\n".join(lines) + "\n").encode(), "audio/x-mpegurl")
        if parts[0] in ("live", "movie", "series", "timeshift") and len(parts) >= 4:
            if user({"username": unquote(parts[1]), "password": unquote(parts[2])}) is None:
                return self.send(403, b"forbidden", "text/plain")
            kind, u, p, last = parts[0], parts[1], parts[2], parts[-1]
            sid = last.split(".")[0]
            if kind == "live" and parts[3] == "seg":
                return self.send(200, SEG, "audio/mpeg")
            if kind == "live" and any(str(c["stream_id"]) == sid for c in CAT["live"]):
                return self.hls(u, p, sid, 30)
            if kind == "timeshift" and len(parts) == 6 and any(str(c["stream_id"]) == sid for c in CAT["live"]):
                return self.hls(u, p, sid, min(int(parts[3]) * 30, 90))
            if kind == "movie":
                m = next((x for x in CAT["movies"] if str(x["stream_id"]) == sid), None)
                if m: return self.send_file(wav(m["seconds"]), "audio/wav")
            if kind == "series":
                e = next((e for s in CAT["series"] for lst in s["seasons"].values() for e in lst if e["id"] == sid), None)
                if e: return self.send_file(wav(e["seconds"], 660), "audio/wav")
        self.send(404, b"not found", "text/plain")


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
    print(f"stand-in panel on http://127.0.0.1:{port}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Panel).serve_forever()
