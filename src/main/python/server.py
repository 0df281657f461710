"""AlviRo's file server. ServerService calls start and stop: it serves one folder to browsers on
the local network over HTTP or HTTPS, with an optional password, uploads, deletes and renames."""
import base64
import datetime
import email.parser
import email.policy
import fcntl
import hmac
import html
import http.server
import mimetypes
import os
import shutil
import socket
import ssl
import struct
import threading
import urllib.parse

_server = None


class Server(http.server.ThreadingHTTPServer):
    daemon_threads = True
    context = None  # the TLS context when serving HTTPS

    def get_request(self):
        sock, address = super().get_request()
        if self.context:
            # the handshake happens in the request's own thread, on its first read
            sock = self.context.wrap_socket(sock, server_side=True, do_handshake_on_connect=False)
        return sock, address


class Handler(http.server.BaseHTTPRequestHandler):
    root = None
    password = None  # None lets everyone in
    upload = delete = False

    def allowed(self):
        """Whether the request gave the password; if not, asks for it."""
        if self.password is None:
            return True
        auth = self.headers.get("Authorization", "")
        try:
            given = base64.b64decode(auth[6:]).decode().split(":", 1)[1]
        except Exception:
            given = None
        if auth.startswith("Basic ") and given is not None \
                and hmac.compare_digest(given.encode(), self.password.encode()):
            return True
        self.send_response(401)
        self.send_header("WWW-Authenticate", 'Basic realm="AlviRo"')
        self.send_header("Content-Length", "0")
        self.end_headers()
        return False

    def target(self):
        """The file or folder the URL names, or None when it would leave the root."""
        rel = urllib.parse.unquote(urllib.parse.urlsplit(self.path).path)
        path = os.path.realpath(os.path.join(self.root, rel.lstrip("/")))
        return path if os.path.commonpath([path, self.root]) == self.root else None

    def reply(self, code, body=b"", kind="text/html; charset=utf-8", location=None):
        self.send_response(code)
        if location:
            self.send_header("Location", location)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        if not self.allowed():
            return
        path = self.target()
        if path is None or not os.path.exists(path):
            return self.send_error(404)
        if os.path.isdir(path):
            url = urllib.parse.urlsplit(self.path).path
            if not url.endswith("/"):
                return self.reply(301, location=url + "/")
            return self.reply(200, self.listing(path).encode())
        with open(path, "rb") as f:
            self.send_response(200)
            self.send_header("Content-Type",
                             mimetypes.guess_type(path)[0] or "application/octet-stream")
            self.send_header("Content-Length", str(os.fstat(f.fileno()).st_size))
            self.end_headers()
            shutil.copyfileobj(f, self.wfile)

    def do_POST(self):
        """An upload (multipart form) or a delete or rename (action, name, to) in a folder."""
        if not self.allowed():
            return
        folder = self.target()
        if folder is None or not os.path.isdir(folder):
            return self.send_error(404)
        kind = self.headers.get("Content-Type", "")
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if kind.startswith("multipart/form-data"):
            if not self.upload:
                return self.send_error(403)
            form = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
                b"Content-Type: " + kind.encode() + b"\r\n\r\n" + body)
            for part in form.iter_parts():
                path = inside(folder, part.get_filename() or "")
                if path:
                    with open(path, "wb") as f:
                        f.write(part.get_payload(decode=True))
        else:
            if not self.delete:
                return self.send_error(403)
            form = urllib.parse.parse_qs(body.decode())
            action = form.get("action", [""])[0]
            path = inside(folder, form.get("name", [""])[0])
            to = inside(folder, form.get("to", [""])[0])
            if path is None or not os.path.lexists(path):
                return self.send_error(404)
            if action == "delete":
                if os.path.isdir(path) and not os.path.islink(path):
                    shutil.rmtree(path)
                else:
                    os.remove(path)
            elif action == "rename" and to:
                os.rename(path, to)
            else:
                return self.send_error(400)
        self.reply(303, location=urllib.parse.urlsplit(self.path).path)

    def listing(self, folder):
        title = urllib.parse.unquote(urllib.parse.urlsplit(self.path).path)
        rows = []
        for name in sorted(os.listdir(folder), key=str.lower):
            slash = "/" if os.path.isdir(os.path.join(folder, name)) else ""
            row = '<li><a href="%s">%s</a>' % (urllib.parse.quote(name) + slash,
                                                html.escape(name + slash))
            if self.delete:
                row += ('<form method="post" style="display:inline">'
                        '<input type="hidden" name="name" value="%s">'
                        '<button name="action" value="delete">Delete</button> '
                        '<input name="to"><button name="action" value="rename">Rename</button>'
                        '</form>') % html.escape(name)
            rows.append(row + "</li>")
        upload = ('<form method="post" enctype="multipart/form-data">'
                  '<input type="file" name="file" multiple><button>Upload</button></form>'
                  if self.upload else "")
        up = '<p><a href="../">..</a></p>' if folder != self.root else ""
        return ('<!doctype html><meta charset="utf-8"><title>AlviRo</title><h1>%s</h1>%s%s'
                '<ul>%s</ul>') % (html.escape(title), up, upload, "".join(rows))


def inside(folder, name):
    """The entry name in folder, or None for a name that is not one entry of it."""
    name = os.path.basename(name)
    return None if name in ("", ".", "..") else os.path.join(folder, name)


def certificate(folder):
    """The certificate and key files kept in folder, made self-signed when missing."""
    cert, key = os.path.join(folder, "cert.pem"), os.path.join(folder, "key.pem")
    if not (os.path.exists(cert) and os.path.exists(key)):
        from cryptography import x509
        from cryptography.hazmat.primitives import hashes, serialization
        from cryptography.hazmat.primitives.asymmetric import ec
        from cryptography.x509.oid import NameOID
        os.makedirs(folder, exist_ok=True)
        k = ec.generate_private_key(ec.SECP256R1())
        name = x509.Name([x509.NameAttribute(NameOID.COMMON_NAME, "AlviRo")])
        now = datetime.datetime.now(datetime.timezone.utc)
        c = (x509.CertificateBuilder().subject_name(name).issuer_name(name)
             .public_key(k.public_key()).serial_number(x509.random_serial_number())
             .not_valid_before(now - datetime.timedelta(days=1))
             .not_valid_after(now + datetime.timedelta(days=3650)).sign(k, hashes.SHA256()))
        with open(key, "wb") as f:
            f.write(k.private_bytes(serialization.Encoding.PEM, serialization.PrivateFormat.PKCS8,
                                    serialization.NoEncryption()))
        with open(cert, "wb") as f:
            f.write(c.public_bytes(serialization.Encoding.PEM))
    return cert, key


def addresses():
    """This device's IPv4 addresses, loopback left out."""
    found = []
    with socket.socket(socket.AF_INET, socket.SOCK_DGRAM) as s:
        for _, name in socket.if_nameindex():
            try:
                packed = fcntl.ioctl(s.fileno(), 0x8915,  # SIOCGIFADDR
                                     struct.pack("256s", name[:15].encode()))[20:24]
            except OSError:
                continue
            address = socket.inet_ntoa(packed)
            if not address.startswith("127.") and address not in found:
                found.append(address)
    return found


def start(port, https, password, root, certificate_dir, require_password, may_upload,
          may_delete, read_only, flag=False):
    """Serves root on port in place of a running server. flag, passed by the app, has no
    effect here. Returns {"running": True, "urls": [...]} or {"running": False, "error": why}."""
    global _server
    stop()
    root = os.path.realpath(root)
    if not os.path.isdir(root):
        return {"running": False, "error": "no folder " + root}
    handler = type("Handler", (Handler,), {
        "root": root, "password": password if require_password else None,
        "upload": may_upload and not read_only, "delete": may_delete and not read_only})
    try:
        server = Server(("", port), handler)
    except OSError as e:
        return {"running": False, "error": "port %d: %s" % (port, e.strerror or e)}
    if https:
        try:
            server.context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
            server.context.load_cert_chain(*certificate(certificate_dir))
        except Exception as e:
            server.server_close()
            return {"running": False, "error": "certificate: %s" % e}
    threading.Thread(target=server.serve_forever, daemon=True).start()
    _server = server
    scheme = "https" if https else "http"
    return {"running": True, "urls": ["%s://%s:%d/" % (scheme, a, port) for a in addresses()]}


def stop():
    """Shuts a running server down and frees its port."""
    global _server
    if _server:
        _server.shutdown()
        _server.server_close()
        _server = None
