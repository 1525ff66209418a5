#!/usr/bin/env python3
"""STAND-IN for the license server: it ALWAYS REFUSES, answering a license that is not valid.
Usage: license_server.py PORT"""
import http.server
import sys


class Refuse(http.server.BaseHTTPRequestHandler):
    def answer(self):
        self.rfile.read(int(self.headers.get("Content-Length") or 0))
        self.send_response(200)
        self.end_headers()
        self.wfile.write(b'{"licenseValid": false}')

    do_GET = do_POST = answer


http.server.HTTPServer(("localhost", int(sys.argv[1])), Refuse).serve_forever()
