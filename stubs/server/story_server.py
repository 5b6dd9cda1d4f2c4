#!/usr/bin/env python3
"""Replacement for the story site's server (it cannot be had here), for this machine only.

It keeps its own stories in stories.json beside it and answers the app's two calls:
  GET  /fb-test/android/dbsync_all_new.php?date=YYYY-MM-DD
       one line: a JSON array of the stories whose modified date is on or after that date
  POST /android/upload/upload.php
       a multipart upload of a reading: stored in uploads/ under the name it was sent with; the
       status line's message says so, and the app shows it in a notification.
Run: python3 stubs/server/story_server.py [port]   (port 18089 by default, as par_baseURL says)
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
UPLOADS = os.path.join(HERE, "uploads")


class StoryHandler(BaseHTTPRequestHandler):
    def answer(self, code, message, body=b""):
        self.send_response(code, message)
        self.send_header("Content-Type", "text/plain; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlparse(self.path)
        if url.path != "/fb-test/android/dbsync_all_new.php":
            return self.answer(404, "Not Found")
        date = parse_qs(url.query).get("date", ["0"])[0]
        with open(os.path.join(HERE, "stories.json"), encoding="utf-8") as f:
            stories = json.load(f)
        changed = [s for s in stories if s["modified"][:10] >= date]
        self.answer(200, "OK", (json.dumps(changed) + "\n").encode("utf-8"))

    def do_POST(self):
        if urlparse(self.path).path != "/android/upload/upload.php":
            return self.answer(404, "Not Found")
        boundary = self.headers.get("Content-Type", "").partition("boundary=")[2].encode()
        body = self.rfile.read(int(self.headers.get("Content-Length", "0")))
        part = body.split(b"--" + boundary)[1] if boundary else b""
        head, _, data = part.partition(b"\r\n\r\n")
        name = os.path.basename(head.partition(b'filename="')[2].partition(b'"')[0].decode())
        if not name:
            return self.answer(400, "No file sent")
        os.makedirs(UPLOADS, exist_ok=True)
        with open(os.path.join(UPLOADS, name), "wb") as f:
            f.write(data[:-2] if data.endswith(b"\r\n") else data)
        self.answer(200, "Reading received: " + name)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 18089
    ThreadingHTTPServer(("127.0.0.1", port), StoryHandler).serve_forever()
