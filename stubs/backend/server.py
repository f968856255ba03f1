#!/usr/bin/env python3
"""Stand-in for the app's backend, a Parse-style REST service the app reaches at offers-backend.example,
offers.example, offers-api.example, postback.example and api.example. None of those can be had, so
this small server replaces them on 127.0.0.1:443 over TLS (cert.pem / key.pem, trusted by the tests
through truststore.p12; the hosts file points the names here).

  GET  /parse/classes/<class>?where=<json>  rows whose fields equal every key of where
  POST /parse/classes/<class>               stores the row under a new objectId (201)
  PUT  /parse/classes/<class>/<objectId>    merges the body into the row (404 when unknown)
  GET  /locate?adid=..&number=<prefix>_<country code>   the provider and circle of a series
  GET  /images/<file>                       offer images

Every request but the images must carry the app's X-Parse-Application-Id. The rows start from
data.json and live in memory for one run.
"""
import datetime
import json
import os
import ssl
import sys
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "data.json")) as f:
    DATA = json.load(f)
LOCK = threading.Lock()


def now():
    return datetime.datetime.now(datetime.timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.%f")[:-3] + "Z"


def same(a, b):
    return json.dumps(a, sort_keys=True) == json.dumps(b, sort_keys=True)


class Handler(BaseHTTPRequestHandler):

    def reply(self, status, body, content_type="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def route(self):
        """Returns (path parts, query), or None once a refusal has been sent."""
        url = urlsplit(self.path)
        parts = [p for p in url.path.split("/") if p]
        if parts[:1] != ["images"] and self.headers.get("X-Parse-Application-Id") != DATA["applicationId"]:
            self.reply(403, {"error": "unauthorized"})
            return None
        return parts, parse_qs(url.query)

    def body(self):
        return json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")

    def do_GET(self):
        routed = self.route()
        if routed is None:
            return
        parts, query = routed
        if len(parts) == 2 and parts[0] == "images":
            path = os.path.join(HERE, "images", os.path.basename(parts[1]))
            if not os.path.isfile(path):
                return self.reply(404, {"error": "not found"})
            with open(path, "rb") as f:
                return self.reply(200, f.read(), "image/png")
        if parts == ["locate"]:
            prefix, _, country = query.get("number", [""])[0].partition("_")
            series = DATA["series"].get(country, {}).get(prefix)
            if series is None:
                return self.reply(200, {"status": "failed"})
            return self.reply(200, dict(status="success", number=prefix, **series))
        if len(parts) == 3 and parts[:2] == ["parse", "classes"]:
            where = json.loads(query.get("where", ["{}"])[0])
            with LOCK:
                rows = [r for r in DATA["classes"].get(parts[2], [])
                        if all(k in r and same(r[k], v) for k, v in where.items())]
            return self.reply(200, {"results": rows})
        self.reply(404, {"error": "not found"})

    def do_POST(self):
        routed = self.route()
        if routed is None:
            return
        parts, _ = routed
        if len(parts) != 3 or parts[:2] != ["parse", "classes"]:
            return self.reply(404, {"error": "not found"})
        row = self.body()
        row.update(objectId=uuid.uuid4().hex[:10], createdAt=now())
        row["updatedAt"] = row["createdAt"]
        with LOCK:
            DATA["classes"].setdefault(parts[2], []).append(row)
        self.reply(201, {"objectId": row["objectId"], "createdAt": row["createdAt"]})

    def do_PUT(self):
        routed = self.route()
        if routed is None:
            return
        parts, _ = routed
        if len(parts) != 4 or parts[:2] != ["parse", "classes"]:
            return self.reply(404, {"error": "not found"})
        changes = self.body()
        with LOCK:
            row = next((r for r in DATA["classes"].get(parts[2], []) if r["objectId"] == parts[3]), None)
            if row is not None:
                row.update(changes, updatedAt=now())
        if row is None:
            return self.reply(404, {"error": "object not found"})
        self.reply(200, {"updatedAt": row["updatedAt"]})

    def log_message(self, format, *args):
        sys.stderr.write("backend: %s\n" % (format % args))


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(HERE, "cert.pem"), os.path.join(HERE, "key.pem"))
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()
