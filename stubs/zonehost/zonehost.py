#!/usr/bin/env python3
"""Stand-in for the zone hosts, the app's own server (not rebuilt): an HTTPS server on
127.0.0.1:443 that answers the shortcut-info call for the apps listed in apps.json beside it
(an unknown app gets 404) and serves their icons from this folder.

Usage: zonehost.py CERT KEY (the certificate names the zone hosts; start.sh makes both).
"""
import json
import os
import ssl
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "apps.json"), encoding="utf-8") as apps_file:
    APPS = {guid.lower(): app for guid, app in json.load(apps_file).items()}
ICONS = {app["icon"] for app in APPS.values()}


class ZoneHost(BaseHTTPRequestHandler):
    def do_GET(self):
        parts = self.path.split("?")[0].strip("/").split("/")
        if len(parts) == 3 and parts[:2] == ["api", "shortcutinfo"] and parts[2].lower() in APPS:
            app = APPS[parts[2].lower()]
            info = {"HomescreenAppName": app["name"],
                    "IconUrl": "https://%s/icons/%s" % (self.headers["Host"], app["icon"])}
            self.answer(200, "application/json", json.dumps(info).encode("utf-8"))
        elif len(parts) == 2 and parts[0] == "icons" and parts[1] in ICONS:
            with open(os.path.join(HERE, parts[1]), "rb") as icon:
                self.answer(200, "image/png", icon.read())
        else:
            self.answer(404, "text/plain", b"not found")

    def answer(self, status, content_type, body):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(sys.argv[1], sys.argv[2])
    server = ThreadingHTTPServer(("127.0.0.1", 443), ZoneHost)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()
