#!/usr/bin/env python3
"""Stand-in for Sina's IP-location server (int.dpool.sina.com.cn), which MUtils.getLocation asks and which cannot be
reached here. An IP-location database is not rebuilt: a small table of address ranges says what it knows of the
caller's address.

It listens on this machine as an HTTP proxy: python3 stubs/iplookup/iplookup.py [port] (8766 by default), with the
JVM's http.proxyHost/http.proxyPort pointing at it. GET /iplookup/iplookup.php answers a JSON object made from the
request; anything else is 404.
"""
import ipaddress
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

# (range, type, description): what the stand-in knows of an address
RANGES = [
    ("127.0.0.0/8", "loopback", "本机地址"),
    ("::1/128", "loopback", "本机地址"),
    ("10.0.0.0/8", "private", "局域网"),
    ("172.16.0.0/12", "private", "局域网"),
    ("192.168.0.0/16", "private", "局域网"),
    ("fc00::/7", "private", "局域网"),
    ("169.254.0.0/16", "link-local", "链路本地地址"),
    ("fe80::/10", "link-local", "链路本地地址"),
    ("100.64.0.0/10", "shared", "运营商共享地址"),
]


def lookup(address):
    ip = ipaddress.ip_address(address)
    if getattr(ip, "ipv4_mapped", None):
        ip = ip.ipv4_mapped
    for network, kind, desc in RANGES:
        net = ipaddress.ip_network(network)
        if ip.version == net.version and ip in net:
            return {"ret": 1, "ip": str(ip), "start": str(net[0]), "end": str(net[-1]), "type": kind, "desc": desc}
    return {"ret": -1, "ip": str(ip), "start": "", "end": "", "type": "", "desc": "未知地址"}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if urlsplit(self.path).path != "/iplookup/iplookup.php":
            self.send_error(404)
            return
        body = json.dumps(lookup(self.client_address[0]), ensure_ascii=False).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8766
    ThreadingHTTPServer(("localhost", port), Handler).serve_forever()
