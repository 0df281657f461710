"""Stand-in for the goods_ads ad and licence service, which is not rebuilt here. It answers as
for an unlicensed install, gives placeholder ads whose image (stubs/ads/ad.png) it serves itself
on 127.0.0.1, and, as a licence server stand-in, refuses every code request and verification."""
import functools
import http.server
import json
import os
import threading

BUY_URL = "https://shop.example/alviro"
ADS = [{"id": "ad1", "headline": "Share more with AlviRo"},
       {"id": "ad2", "headline": "Your files, on every screen"}]
_images = None


class _Quiet(http.server.SimpleHTTPRequestHandler):
    def log_message(self, *args):
        pass


def _image_url():
    """The placeholder image's URL, serving it on a port picked on first use."""
    global _images
    if _images is None:
        folder = os.path.join(os.path.dirname(os.path.dirname(os.path.abspath(__file__))), "ads")
        _images = http.server.ThreadingHTTPServer(
            ("127.0.0.1", 0), functools.partial(_Quiet, directory=folder))
        threading.Thread(target=_images.serve_forever, daemon=True).start()
    return "http://127.0.0.1:%d/ad.png" % _images.server_port


def handle_json(path, body):
    request = json.loads(body or "{}")
    if path == "/goods/state":
        reply = {"licensed": False, "email": "", "price_text": "$4.99", "buy_url": BUY_URL}
    elif path in ("/goods/ad", "/goods/full"):
        ad = next((a for a in ADS if a["id"] != request.get("exclude")), ADS[0])
        reply = {"ad": dict(ad, url=_image_url(), click=BUY_URL, kind="image")}
    elif path == "/goods/license":
        reply = {"ok": False, "error": "The licence service is not available."}
    elif path == "/goods/forget":
        reply = {"ok": True}
    else:
        reply = {"ok": False, "error": "unknown path " + path}
    return json.dumps(reply)
