#!/usr/bin/env python3
"""Stand-in for the business's server, which can't be had here (shared/API.md lists its calls).

A small working replacement, Python 3 standard library only: it keeps accounts, device tokens,
employees, QR link codes, login failures and heartbeats in memory while it runs, serves the app's
calls as JSON over HTTPS and logs each request to standard error. Google id tokens are read as the
sign-in stand-in (stubs/ShadowCredentialManager.kt) writes them: an unsigned JWT whose payload holds
the account's email and the client id the app asked for.

    server.py --cert CERT --key KEY [--port 443]
"""
import argparse
import base64
import json
import re
import secrets
import ssl
import sys
import threading
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

LINKED_INCLUDED = 3          # linked employees included for every business
QR_MINUTES = 30              # how long a QR's link code lasts
MAX_FAILURES = 5             # wrong logins in a row for one email before 429
LOCK_SECONDS = 15 * 60       # how long those failures keep the email locked
EMAIL = re.compile(r"^[^@\s]+@[^@\s]+\.[^@\s]+$")

lock = threading.Lock()
accounts = {}     # email -> {email, password, business, name, phone}
devices = {}      # device token -> {email, label, fingerprint, heartbeat, app_version}
employees = {}    # id -> {id, email, name, linked, paused}
link_codes = {}   # code -> (employee id, expires at)
failures = {}     # email -> (failures in a row, time of the last one)
next_id = [1]


class ApiError(Exception):
    def __init__(self, status, message, **extra):
        super().__init__(message)
        self.status, self.body = status, dict(message=message, **extra)


def invalid(errors):
    """422 in the shape the app reads: the first error as message, every error by field."""
    return ApiError(422, next(iter(errors.values()))[0], errors=errors)


def text(body, key):
    value = body.get(key)
    return value.strip() if isinstance(value, str) else ""


def new_device(email, body):
    token = secrets.token_hex(24)
    devices[token] = {"email": email, "label": text(body, "device_label"),
                      "fingerprint": text(body, "device_fingerprint"), "heartbeat": None, "app_version": None}
    return {"device_token": token}


def register(body):
    email = text(body, "email").lower()
    errors = {}
    if not EMAIL.match(email):
        errors["email"] = ["El correo no es válido."]
    elif email in accounts:
        errors["email"] = ["Ese correo ya tiene una cuenta."]
    for key, label in (("password", "La contraseña"), ("business_name", "El nombre del negocio"), ("name", "Tu nombre")):
        if not text(body, key):
            errors[key] = [label + " es obligatorio."]
    if errors:
        raise invalid(errors)
    accounts[email] = {"email": email, "password": body["password"], "business": text(body, "business_name"),
                       "name": text(body, "name"), "phone": text(body, "phone")}
    return 201, new_device(email, body)


def link(body):
    email = text(body, "email").lower()
    count, last = failures.get(email, (0, 0.0))
    if count >= MAX_FAILURES and time.time() - last < LOCK_SECONDS:
        raise ApiError(429, "Demasiados intentos fallidos. Espera unos minutos.")
    account = accounts.get(email)
    if account is None or account["password"] is None or account["password"] != body.get("password"):
        count = count + 1 if time.time() - last < LOCK_SECONDS else 1
        failures[email] = (count, time.time())
        if count >= MAX_FAILURES:
            raise ApiError(429, "Demasiados intentos fallidos. Espera unos minutos.")
        raise ApiError(401, "Correo o contraseña incorrectos.")
    failures.pop(email, None)
    return 200, new_device(email, body)


def read_id_token(token):
    """The payload of an unsigned JWT, or None when it can't be read or lacks email and audience."""
    try:
        payload = token.split(".")[1]
        claims = json.loads(base64.urlsafe_b64decode(payload + "=" * (-len(payload) % 4)))
    except (AttributeError, IndexError, ValueError):
        return None
    if not isinstance(claims, dict) or not claims.get("email") or not claims.get("aud"):
        return None
    return claims


def google(body):
    claims = read_id_token(body.get("id_token"))
    if claims is None:
        raise ApiError(401, "No se pudo leer la cuenta de Google.")
    email = claims["email"].strip().lower()
    if email in accounts:
        return 200, new_device(email, body)
    business, phone = text(body, "business_name"), text(body, "phone")
    if not business or not phone:
        raise ApiError(422, "Completa los datos de tu negocio.", needs_signup=True)
    accounts[email] = {"email": email, "password": None, "business": business,
                       "name": claims.get("name") or email.split("@")[0], "phone": phone}
    return 201, new_device(email, body)


def of_business(email):
    return sorted((e for e in employees.values() if e["email"] == email), key=lambda e: e["id"])


def linked_count(email):
    return sum(1 for e in of_business(email) if e["linked"])


def employee(email, employee_id):
    found = employees.get(employee_id)
    if found is None or found["email"] != email:
        raise ApiError(404, "Empleado no encontrado.")
    return found


def device_call(method, path, body, device, host):
    email = device["email"]
    if method == "POST" and path == "/api/device/heartbeat":
        device["heartbeat"], device["app_version"] = time.time(), body.get("app_version")
        sys.stderr.write("heartbeat from %s (%s) app_version=%s\n" % (email, device["label"], device["app_version"]))
        return 200, {"ok": True}
    if path == "/api/device/employees":
        if method == "GET":
            return 200, {"employees": [{k: e[k] for k in ("id", "name", "linked", "paused")} for e in of_business(email)],
                         "linked_count": linked_count(email), "linked_included": LINKED_INCLUDED}
        name = text(body, "name")
        if not name:
            raise invalid({"name": ["Escribe el nombre del empleado."]})
        if any(e["name"].lower() == name.lower() for e in of_business(email)):
            raise invalid({"name": ["Ya hay un empleado con ese nombre."]})
        new = {"id": next_id[0], "email": email, "name": name, "linked": False, "paused": False}
        next_id[0] += 1
        employees[new["id"]] = new
        return 201, {"id": new["id"], "name": name}
    if method == "POST" and path == "/api/device/whatsapp/verify":
        account = accounts[email]
        if not account["phone"]:
            raise ApiError(422, "Tu cuenta no tiene un celular registrado.")
        code = "%06d" % secrets.randbelow(10 ** 6)
        account["whatsapp_code"] = code
        message = "Mi código de verificación de %s es %s" % (account["business"], code)
        return 200, {"link": "https://wa.me/%s?text=%s" % (re.sub(r"\D", "", account["phone"]), urllib.parse.quote(message))}
    match = re.fullmatch(r"/api/device/employees/(\d+)/(toggle|unlink|delete|qr)", path)
    if method != "POST" or not match:
        raise ApiError(404, "No existe esa ruta.")
    target, action = employee(email, int(match.group(1))), match.group(2)
    if action == "toggle":
        if not target["linked"]:
            raise ApiError(422, "El empleado aún no vinculó su celular.")
        target["paused"] = not target["paused"]
        return 200, {"message": "Pausado." if target["paused"] else "Activo."}
    if action == "unlink":
        target["linked"], target["paused"] = False, False
        return 200, {"message": "Celular desvinculado."}
    if action == "delete":
        del employees[target["id"]]
        return 200, {"message": "Empleado borrado."}
    if linked_count(email) >= LINKED_INCLUDED:
        raise ApiError(422, "Llegaste al máximo de %d empleados vinculados." % LINKED_INCLUDED)
    code = secrets.token_urlsafe(12)
    link_codes[code] = (target["id"], time.time() + QR_MINUTES * 60)
    return 200, {"deep_link": "https://%s/e/%s" % (host, code), "expires_minutes": QR_MINUTES}


def open_link(code):
    """An employee's phone opens the QR's link: that employee becomes linked."""
    employee_id, expires = link_codes.pop(code, (None, 0))
    target = employees.get(employee_id)
    if target is None:
        raise ApiError(404, "El código no existe.")
    if time.time() > expires:
        raise ApiError(410, "El código venció. Pide uno nuevo.")
    if not target["linked"] and linked_count(target["email"]) >= LINKED_INCLUDED:
        raise ApiError(422, "El negocio llegó a su máximo de empleados vinculados.")
    target["linked"], target["paused"] = True, False
    return 200, {"message": "Celular vinculado a %s." % accounts[target["email"]]["business"], "name": target["name"]}


APP_CALLS = {"/api/app/register": register, "/api/app/link": link, "/api/app/google": google}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_GET(self):
        self.handle_call("GET")

    def do_POST(self):
        self.handle_call("POST")

    def handle_call(self, method):
        path = urllib.parse.urlsplit(self.path).path.rstrip("/")
        try:
            length = int(self.headers.get("Content-Length") or 0)
            raw = self.rfile.read(length) if length else b""
            try:
                body = json.loads(raw or b"{}")
            except ValueError:
                raise ApiError(400, "El cuerpo no es JSON.")
            if not isinstance(body, dict):
                raise ApiError(400, "El cuerpo no es un objeto JSON.")
            with lock:
                status, reply = self.route(method, path, body)
        except ApiError as e:
            status, reply = e.status, e.body
        data = json.dumps(reply).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def route(self, method, path, body):
        if method == "GET" and path.startswith("/e/"):
            return open_link(path[3:])
        if method == "POST" and path in APP_CALLS:
            return APP_CALLS[path](body)
        if path.startswith("/api/device/"):
            auth = self.headers.get("Authorization") or ""
            device = devices.get(auth[7:]) if auth.startswith("Bearer ") else None
            if device is None:
                raise ApiError(401, "Dispositivo no vinculado.")
            return device_call(method, path, body, device, self.headers.get("Host") or "api.example")
        raise ApiError(404, "No existe esa ruta.")


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--cert", required=True)
    parser.add_argument("--key", required=True)
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=443)
    args = parser.parse_args()
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(args.cert, args.key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    sys.stderr.write("serving on %s:%d\n" % (args.host, args.port))
    sys.stderr.flush()
    server.serve_forever()


if __name__ == "__main__":
    main()
