#!/usr/bin/env python3
"""Stand-in for the app's Explore server, the feed that ExploreRepository reads.

GET /app-users/widget serves today's list from a JSON data file (feed.json beside this script
unless --data names another) in the format ExploreRepository.parse reads: an array of
{type, content: {id, title, cover: {url}}}. Cover urls in the data file are paths relative to
the data file's folder; they are served from there and made absolute with the address the
request came to. Binds to 127.0.0.1 and prints the feed URL once it is listening.

    python3 stubs/explore_feed/server.py [--port 8766] [--data FILE]
"""
import argparse
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

FEED_PATH = "/app-users/widget"


class FeedHandler(BaseHTTPRequestHandler):
    def do_GET(self):
        path = self.path.split("?", 1)[0]
        if path == FEED_PATH:
            with open(self.server.data_file, encoding="utf-8") as f:
                entries = json.load(f)
            base = "http://%s/" % self.headers.get("Host", "127.0.0.1:%d" % self.server.server_port)
            for entry in entries:
                cover = entry.get("content", {}).get("cover")
                if cover and cover.get("url"):
                    cover["url"] = base + cover["url"]
            self.reply(200, "application/json", json.dumps(entries).encode("utf-8"))
            return
        root = os.path.dirname(os.path.abspath(self.server.data_file))
        file = os.path.normpath(os.path.join(root, path.lstrip("/")))
        if file.startswith(root + os.sep) and file.endswith(".png") and os.path.isfile(file):
            with open(file, "rb") as f:
                self.reply(200, "image/png", f.read())
            return
        self.reply(404, "text/plain", b"not found")

    def reply(self, status, content_type, body):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8766, help="0 picks a free port")
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "feed.json"))
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), FeedHandler)
    server.data_file = args.data
    print("http://127.0.0.1:%d%s" % (server.server_port, FEED_PATH), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
