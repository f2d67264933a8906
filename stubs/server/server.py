#!/usr/bin/env python3
"""Stand-in for the app's network services (the driver catalog host, the driver file hosts and
the report endpoint), as one small local HTTP server on loopback. Python 3, standard library only.

- GET /releases/download/catalog/catalog.json and .../catalog.json.sig: the files catalog.json and
  catalog.json.sig from the --catalog folder. The app checks the signature against the key built
  into it, so a catalog served from here is refused unless it was signed with that key.
- GET any other path: the file at that path under the --files folder (driver archives and .so
  files), with its Content-Length. A missing file answers 404.
- POST any path (the app posts reports to /report): answers 200 and keeps what it received in the
  --received folder: NNNN.body (the body as sent) and NNNN.json (method, path, headers, size).

The app's addresses all end in ".example"; the setting that points them here is described in
stubs/server/README.md. The first line printed is "listening on http://127.0.0.1:PORT", so a
caller that asked for --port 0 can read the port it got.
"""
import argparse
import json
import os
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

CATALOG = "/releases/download/catalog/"


class Handler(BaseHTTPRequestHandler):
    server_version = "AlveriaStandIn/1"
    lock = threading.Lock()

    def path_only(self):
        return self.path.split("?", 1)[0]

    def send_file(self, file):
        if not os.path.isfile(file):
            self.send_error(404)
            return
        with open(file, "rb") as f:
            body = f.read()
        self.send_response(200)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        path = self.path_only()
        name = path[len(CATALOG):] if path.startswith(CATALOG) else None
        if name in ("catalog.json", "catalog.json.sig"):
            return self.send_file(os.path.join(self.server.catalog, name))
        # Only paths inside the files folder are served.
        root = os.path.realpath(self.server.files)
        file = os.path.realpath(os.path.join(root, path.lstrip("/")))
        if not file.startswith(root + os.sep):
            self.send_error(404)
            return
        self.send_file(file)

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length)
        with Handler.lock:
            os.makedirs(self.server.received, exist_ok=True)
            number = len([n for n in os.listdir(self.server.received) if n.endswith(".body")]) + 1
            stem = os.path.join(self.server.received, "%04d" % number)
            with open(stem + ".body", "wb") as f:
                f.write(body)
            with open(stem + ".json", "w") as f:
                json.dump({"method": "POST", "path": self.path_only(), "headers": dict(self.headers.items()),
                           "size": len(body)}, f, indent=1)
        self.send_response(200)
        self.send_header("Content-Type", "text/plain")
        self.send_header("Content-Length", "2")
        self.end_headers()
        self.wfile.write(b"ok")

    def log_message(self, format, *args):
        sys.stderr.write("%s %s\n" % (self.command, format % args))


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description=__doc__.split("\n\n")[0])
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--catalog", default=os.path.join(here, "catalog"),
                        help="folder holding catalog.json and catalog.json.sig")
    parser.add_argument("--files", default=os.path.join(here, "files"), help="folder the other GET paths are served from")
    parser.add_argument("--received", default=os.path.join(here, "received"), help="folder the POSTed bodies are kept in")
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.catalog, server.files, server.received = args.catalog, args.files, args.received
    print("listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
