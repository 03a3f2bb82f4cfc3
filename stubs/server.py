#!/usr/bin/env python3
"""Stand-in for the two servers the app talks to, reached under their real names over HTTPS:

- the agent site (https://agent.velmora.example): recent runs for the Ask screen, file downloads
  with Content-Disposition, a redirecting route and a file served only to a signed-in session;
- the update server (https://updates.example): the update manifest, built from the package file
  and its metadata in stubs/updates/, and the package itself.

Data lives beside this file: agent/site.json (runs and valid session ids), agent/files/,
updates/*.apk with updates/<name>.json. Usage: server.py CERT KEY [PORT]
"""
import hashlib
import json
import os
import ssl
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
AGENT_FILES = os.path.join(HERE, "agent", "files")
UPDATES = os.path.join(HERE, "updates")


def load_site():
    with open(os.path.join(HERE, "agent", "site.json"), encoding="utf-8") as f:
        return json.load(f)


def safe_name(name):
    return name and "/" not in name and not name.startswith(".")


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body=b"", content_type="application/octet-stream", headers=None):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        for key, value in (headers or {}).items():
            self.send_header(key, value)
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, value):
        self.send(200, json.dumps(value).encode("utf-8"), "application/json")

    def do_GET(self):
        host = (self.headers.get("Host") or "").split(":")[0]
        url = urlsplit(self.path)
        if host == "agent.velmora.example":
            self.agent_site(url)
        elif host == "updates.example":
            self.update_server(url)
        else:
            self.send(404, b"unknown host", "text/plain")

    # The agent site
    def agent_site(self, url):
        path = url.path
        if path == "/api/runs/recent":
            query = parse_qs(url.query)
            limit = int(query.get("limit", ["10"])[0])
            runs = sorted(load_site()["runs"], key=lambda run: run["at"], reverse=True)[:max(limit, 0)]
            self.send_json({"runs": [{"title": run["title"]} for run in runs]})
        elif path.startswith("/files/"):
            self.send_file(path[len("/files/"):])
        elif path.startswith("/go/"):
            # Relative Location, resolved by the client against this URL.
            self.send(302, b"", "text/plain", {"Location": "../files/" + path[len("/go/"):]})
        elif path.startswith("/private/"):
            cookies = dict(
                part.strip().split("=", 1) for part in (self.headers.get("Cookie") or "").split(";") if "=" in part)
            if cookies.get("session") in load_site()["sessions"]:
                self.send_file(path[len("/private/"):])
            else:
                self.send(403, b"sign in first", "text/plain")
        else:
            self.send(404, b"not found", "text/plain")

    def send_file(self, name):
        file = os.path.join(AGENT_FILES, name)
        if not safe_name(name) or not os.path.isfile(file):
            self.send(404, b"not found", "text/plain")
            return
        with open(file, "rb") as f:
            body = f.read()
        content_type = "application/pdf" if name.endswith(".pdf") else "text/plain; charset=utf-8"
        disposition = "attachment; filename*=UTF-8''" + quote(name)
        self.send(200, body, content_type, {"Content-Disposition": disposition})

    # The update server
    def update_server(self, url):
        path = url.path
        if path == "/download/android.json":
            packages = sorted(name for name in os.listdir(UPDATES) if name.endswith(".apk"))
            if not packages:
                self.send(404, b"no package", "text/plain")
                return
            name = packages[-1]
            with open(os.path.join(UPDATES, name[:-4] + ".json"), encoding="utf-8") as f:
                meta = json.load(f)
            with open(os.path.join(UPDATES, name), "rb") as f:
                digest = hashlib.sha256(f.read()).hexdigest()
            self.send_json({"version": meta["version"], "code": meta["code"], "file": "/download/" + name,
                            "sha256": digest, "en": meta["en"], "id": meta["id"]})
        elif path.startswith("/download/") and path.endswith(".apk"):
            name = path[len("/download/"):]
            file = os.path.join(UPDATES, name)
            if not safe_name(name) or not os.path.isfile(file):
                self.send(404, b"not found", "text/plain")
                return
            with open(file, "rb") as f:
                self.send(200, f.read(), "application/vnd.android.package-archive")
        else:
            self.send(404, b"not found", "text/plain")

    def log_message(self, fmt, *args):
        sys.stderr.write("stub: " + (fmt % args) + "\n")


def main():
    cert, key = sys.argv[1], sys.argv[2]
    port = int(sys.argv[3]) if len(sys.argv) > 3 else 443
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
