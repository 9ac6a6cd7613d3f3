#!/usr/bin/env python3
"""Stand-in replacement for the lab-service server the app (com.app.phlebio) talks to, plus the
reverse-geocoding endpoint it calls.

  POST /api/client/<name>          the app's endpoints (AppConstants.URL_BASE + name); form-encoded
                                   or multipart bodies; JSON answers with "status": "OK" or
                                   "ERROR" plus "message"
  GET  /maps/api/geocode/json?latlng=LAT,LNG&...   formatted_address of the nearest seed place
  GET  /files/<name>               uploaded files and the seed's files
  GET  /zpl/<label>.zpl            ZPL label text made from an order's (or patient's) data
  GET  /state                      the whole state as JSON, for tests
  POST /reset                      reloads the data file, for tests

State is kept in memory, loaded from seed.json (or --data FILE) and changed by the posts.
"{BASE}" in the data stands for this server's http://127.0.0.1:PORT address.
Python 3 standard library only.  Usage: python3 server.py [--port N] [--data FILE]
Prints one line "PORT <n>" to stdout once listening (port 0 or absent: a free port).
"""
import argparse
import base64
import datetime
import email.parser
import email.policy
import json
import math
import mimetypes
import os
import re
import shutil
import signal
import sys
import tempfile
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
ORDER_STATUS = ["New", "Accepted", "In Progress", "In Route", "On Location", "Performed",
                "Delivered", "Completed"]
ROUTE_STATUS = ["Assigned", "Accepted", "En Route", "Arrived", "Collected"]
S = {}                  # the state
BASE = ""               # http://127.0.0.1:PORT
FILES_DIR = ""          # uploaded and seed files, served under /files/
LOCK = threading.Lock()


class ApiError(Exception):
    pass


def fail(message):
    raise ApiError(message)


def ok(**fields):
    return dict(status="OK", **fields)


def now():
    return datetime.datetime.now().strftime("%Y-%m-%d %H:%M:%S")


def today():
    return datetime.date.today().isoformat()


# ---------------------------------------------------------------- lookups

def find(kind, ident, what):
    for item in S[kind]:
        if str(item["id"]) == str(ident).strip():
            return item
    fail("Unknown %s '%s'" % (what, ident))


def tech(f):
    t = S["technician"]
    if str(f.get("tech_id", "")) != str(t["id"]):
        fail("Unknown technician '%s'" % f.get("tech_id", ""))
    return t


def patient_of(order):
    return find("patients", order["patient_id"], "patient")


def client_of(order):
    return find("clients", patient_of(order)["client_id"], "client")


def orders_of(client_id=None, patient_id=None):
    return [o for o in S["orders"]
            if (patient_id is None or str(o["patient_id"]) == str(patient_id))
            and (client_id is None or str(patient_of(o)["client_id"]) == str(client_id))]


def tests_of(order):
    return [find("labtests", t, "lab test") for t in order["tests"]]


def codes(order):
    return ",".join(t["code"] for t in tests_of(order))


def pending(o):
    return not o.get("rejected") and o["status"] < 5


def collected(o):
    return not o.get("rejected") and o["status"] >= 5


def order_status_name(o):
    return "Rejected" if o.get("rejected") else ORDER_STATUS[o["status"]]


def route_status(client, orders):
    """Status "0".."4" and name as the home, patient and patient-order screens show them: the
    client's route step, or "4" once none of the orders is left to collect."""
    if orders and not any(map(pending, orders)):
        return "4", "Collected" if any(map(collected, orders)) else "Rejected"
    return str(client["status"]), ROUTE_STATUS[client["status"]]


def distance(lat1, lng1, lat2, lng2):
    """Great-circle distance in miles."""
    la1, lo1, la2, lo2 = map(math.radians, (lat1, lng1, lat2, lng2))
    h = math.sin((la2 - la1) / 2) ** 2 + math.cos(la1) * math.cos(la2) * math.sin((lo2 - lo1) / 2) ** 2
    return 3958.8 * 2 * math.asin(math.sqrt(h))


def miles(place):
    """Distance from the technician's last known location, e.g. "2.4 mi"."""
    t = S["technician"]
    return "%.1f mi" % distance(t["latitude"], t["longitude"], place["latitude"], place["longitude"])


def note(order, name, message):
    order.setdefault("notes", []).append({"name": name, "message": message, "date": now()})


def order_ids(f, patient):
    """The posted comma-separated "orderids" of this patient, or all its pending orders."""
    mine = orders_of(patient_id=patient["id"])
    if not f.get("orderids"):
        chosen = [o for o in mine if pending(o)]
    else:
        chosen = [find("orders", i, "order") for i in f["orderids"].split(",")]
        if any(o not in mine for o in chosen):
            fail("Order does not belong to patient %s" % patient["id"])
    if not chosen or not all(map(pending, chosen)):
        fail("No open orders to update for %s" % patient["name"])
    return chosen


def reject(orders, name, f):
    reason = find("reject_reasons", f["reason"], "reason")["reason"] if f.get("reason") else ""
    for o in orders:
        o["rejected"] = True
        o["reject_reason"] = reason
        note(o, name, f.get("statusnotes", ""))


def collect(orders, f):
    for o in orders:
        o["status"] = 5
        o["draw"] = {k: f.get(k, "") for k in ("draw_locality", "other_data", "drawdate")}
        note(o, "Collected", f.get("statusnotes", ""))


# ---------------------------------------------------------------- login, home, shift, route

def checklogin(f, files):
    t = S["technician"]
    if f.get("email", "").strip().lower() != t["email"].lower() or f.get("password") != t["password"]:
        fail("Invalid email or password")
    if not f.get("player_id"):
        fail("Push notification id (player_id) is missing")
    t["player_id"] = f["player_id"]
    return ok(message="Login successful", tech_details={
        "id": str(t["id"]), "tech_first_name": t["first_name"], "tech_last_name": t["last_name"],
        "tech_email_id": t["email"], "tech_phone": t["phone"], "tech_image": t["image"]})


def client_row(c):
    orders = orders_of(client_id=c["id"])
    status, name = route_status(c, orders)
    return {"client_id": str(c["id"]), "client_name": c["name"], "client_phone": c["phone"],
            "address": c["address"], "distance": miles(c), "statusname": name, "status": status,
            "Total_Orders": len(orders), "Total_collected": sum(map(collected, orders)),
            "drawtimepicture": int(any(o["drawtime"] for o in orders)),
            "warningstatus": int(any(o["warning"] for o in orders)),
            "client_type_status": c.get("priority", 0)}


def client_list(clients):
    rows = [client_row(c) for c in clients]
    return ok(total_clients=len(rows), total_stops=sum(r["status"] != "4" for r in rows),
              total_patients=len({o["patient_id"] for c in clients for o in orders_of(client_id=c["id"])}),
              total_orders=sum(r["Total_Orders"] for r in rows), Client_Details=rows)


def dashboardorders(f, files):
    t = tech(f)
    return dict(client_list(S["clients"]), tech_background_location_status=t["shift"],
                todaydate=datetime.date.today().strftime("%A\n%B %d, %Y"))


def allcollectedorder(f, files):
    tech(f)
    return client_list([c for c in S["clients"] if any(map(collected, orders_of(client_id=c["id"])))])


def startshift(f, files):
    t = tech(f)
    if t["shift"] == 1:
        fail("Shift has already started")
    t["shift"], t["shift_started"] = 1, now()
    return ok(message="Shift started")


def endshift(f, files):
    t = tech(f)
    if t["shift"] != 1:
        fail("Shift has not started")
    t["shift"], t["shift_ended"], t["shift_notes"] = 2, now(), f.get("statusnotes", "")
    left = [o for o in S["orders"] if pending(o)]
    reject(left, "Shift Ended", f)
    return ok(message="Shift ended, %d uncollected orders rejected" % len(left))


def acceptallroute(f, files):
    tech(f)
    clients = [c for c in S["clients"] if route_status(c, orders_of(client_id=c["id"]))[0] == "0"]
    if not clients:
        fail("No new clients to accept")
    for c in clients:
        set_client_status(c, 1, f)
    return ok(message="Route accepted: %d clients" % len(clients))


def rejectallroute(f, files):
    tech(f)
    left = [o for o in S["orders"] if pending(o)]
    if not left:
        fail("No open orders on the route")
    reject(left, "Route Rejected", f)
    return ok(message="Route rejected: %d orders" % len(left))


def set_client_status(c, status, f):
    """Client route step 1 accepted, 2 en route, 3 arrived; its open orders follow on the
    dashboard scale (1 accepted, 3 in route, 4 on location)."""
    c["status"] = status
    for o in orders_of(client_id=c["id"]):
        if pending(o):
            o["status"] = max(o["status"], [0, 1, 3, 4][status])
            note(o, ROUTE_STATUS[status], f.get("statusnotes", ""))


def clientorderstatus(f, files):
    tech(f)
    c = find("clients", f.get("client_id", ""), "client")
    if not f.get("status", "").isdigit() or int(f["status"]) not in (1, 2, 3):
        fail("Unknown client status '%s'" % f.get("status", ""))
    status, name = route_status(c, orders_of(client_id=c["id"]))
    if int(f["status"]) != int(status) + 1:
        fail("%s is %s, it can't change to %s" % (c["name"], name, ROUTE_STATUS[int(f["status"])]))
    set_client_status(c, int(f["status"]), f)
    return ok(message="%s: %s" % (c["name"], ROUTE_STATUS[c["status"]]))


def clientrejected(f, files):
    tech(f)
    c = find("clients", f.get("client_id", ""), "client")
    left = [o for o in orders_of(client_id=c["id"]) if pending(o)]
    if not left:
        fail("%s has no open orders" % c["name"])
    reject(left, "Rejected", f)
    return ok(message="%s rejected" % c["name"])


def track_location(f, files):
    t = tech(f)
    try:
        lat, lng = float(f.get("latitude")), float(f.get("longitude"))
    except (TypeError, ValueError):
        fail("latitude and longitude are required")
    t["latitude"], t["longitude"] = lat, lng
    S["locations"].append({"latitude": lat, "longitude": lng, "datetime": now()})
    return ok(message="Location updated")


# ---------------------------------------------------------------- orders (dashboard scale)

def dashboard(f, files):
    tech(f)
    n = [sum(1 for o in S["orders"] if not o.get("rejected") and o["status"] == s) for s in range(8)]
    keys = ["total_new_orders", "total_accepted_order", "total_progress_orders", "total_inroutorder",
            "total_arrived_order", "total_Performed", "total_deliveredorder", "total_completed"]
    return ok(totalorders=dict(zip(keys, n)))


def order_row(o):
    p, c = patient_of(o), client_of(o)
    return {"Order_id": str(o["id"]), "Order_code": o["code"], "Service_Date": today(),
            "Patient_name": p["name"], "Patient_phone": p["phone"], "Client_name": c["name"],
            "Address": c["address"], "current_status": order_status_name(o), "distance": miles(c),
            "status": o["status"]}


def order_records(f, files):
    tech(f)
    return ok(Order_Details=[order_row(o) for o in S["orders"]
                             if not o.get("rejected") and str(o["status"]) == f.get("status")])


def order_records_details(f, files):
    tech(f)
    o = find("orders", f.get("order_id", ""), "order")
    p, c, tests = patient_of(o), client_of(o), tests_of(o)
    info = dict(S.get("order_defaults", {}), **o.get("info", {}))
    info.update(Test_Tube=", ".join(sorted({t["tube"] for t in tests})), Service_Date=today(),
                Lab_Test=", ".join(t["name"] for t in tests), Warning=o["warning"],
                Urgency=o["urgency"], drawtimepicture=int(bool(o["drawtime"])), drawtime=o["drawtime"])
    notes = {"%s_%d" % (n["name"], i + 1): {"message": n["message"], "date": n["date"]}
             for i, n in enumerate(o.get("notes", []))}
    return ok(Order_Details=dict(order_row(o), Patient_Phone=p["phone"]),
              Lab_test=[{"labtest_id": str(t["id"]), "labtest_name": t["name"],
                         "labtest_zplfilelink": "{BASE}/zpl/order-%s-lab-%s.zpl" % (o["id"], t["id"])}
                        for t in tests],
              Patient_details={"Patient_dob": p["dob"], "SSN": p["ssn"], "Patient_Gender": p["gender"],
                               "Primary_Insurance_name": p["primary"][0], "Primary_Insurance_id": p["primary"][1],
                               "Secondary_Insurance_name": p["secondary"][0],
                               "Secondary_Insurance_id": p["secondary"][1], "Facility_Name": c["name"]},
              Other_Information=info, Progress_Notes=notes)


def orderstatuschange(f, files):
    tech(f)
    o = find("orders", f.get("order_id", ""), "order")
    if o.get("rejected") or o["status"] >= 7:
        fail("Order %s is %s" % (o["code"], order_status_name(o)))
    if not f.get("status", "").isdigit() or int(f["status"]) >= len(ORDER_STATUS):
        fail("Unknown order status '%s'" % f.get("status", ""))
    if int(f["status"]) < o["status"]:
        fail("Order %s is already %s" % (o["code"], order_status_name(o)))
    o["status"] += 1
    note(o, ORDER_STATUS[o["status"]], f.get("statusnotes", ""))
    return ok(message="Order %s: %s" % (o["code"], ORDER_STATUS[o["status"]]))


def collectedstatus(f, files):
    tech(f)
    o = find("orders", f.get("order_id", ""), "order")
    if not pending(o):
        fail("Order %s is %s" % (o["code"], order_status_name(o)))
    collect([o], f)
    return ok(message="Order %s collected" % o["code"])


def orderrejected(f, files):
    tech(f)
    o = find("orders", f.get("order_id", ""), "order")
    if not pending(o):
        fail("Order %s is %s" % (o["code"], order_status_name(o)))
    reject([o], "Rejected", f)
    return ok(message="Order %s rejected" % o["code"])


# ---------------------------------------------------------------- patients

def client_patient(f):
    tech(f)
    c = find("clients", f.get("client_id", ""), "client")
    p = find("patients", f.get("patient_id", ""), "patient")
    if str(p["client_id"]) != str(c["id"]):
        fail("%s is not a patient of %s" % (p["name"], c["name"]))
    return c, p


def patientslist(f, files):
    tech(f)
    c = find("clients", f.get("client_id", ""), "client")
    rows = []
    for p in S["patients"]:
        orders = orders_of(patient_id=p["id"])
        if str(p["client_id"]) != str(c["id"]) or not orders:
            continue
        listed = [o for o in orders if pending(o)] or orders
        status, name = route_status(c, orders)
        tests = {t["id"]: t["name"] for o in listed for t in tests_of(o)}
        times = sorted(o["drawtime"] for o in orders if o["drawtime"])
        rows.append({
            "orderlist": [{"orderid": o["id"], "ordercode": o["code"], "labtestcode": codes(o)} for o in listed],
            "labtest": [{"labtestname": n} for n in tests.values()],
            "order_id": listed[0]["id"], "client_id": str(c["id"]), "patient_id": str(p["id"]),
            "patient_name": p["name"], "patient_dob": p["dob"], "total_orders": str(len(orders)),
            "room": p["room"], "drawtimepicture": int(bool(times)), "drawtime": times[0] if times else "",
            "warningstatus": int(any(o["warning"] for o in orders)),
            "Urgency": "STAT" if any(o["urgency"] == "STAT" for o in orders) else orders[0]["urgency"],
            "status": status, "status_name": name})
    return ok(client_name=c["name"], total_patients=len(rows),
              total_collectedpatient=sum(r["status_name"] == "Collected" for r in rows), Order_Details=rows)


def patientsorderrecords(f, files):
    tech(f)
    c = find("clients", f.get("client_id", ""), "client")
    pid = f.get("patient_id", "0")
    if pid != "0":
        c, p = client_patient(f)
    rows = []
    for o in orders_of(client_id=c["id"], patient_id=None if pid == "0" else pid):
        p, (status, name) = patient_of(o), route_status(c, [o])
        rows.append({"order_id": o["id"], "order_code": o["code"], "labtestcode": codes(o),
                     "patient_id": str(p["id"]), "patient_name": p["name"], "service_date": today(),
                     "statusname": name, "room": p["room"], "warningstatus": int(bool(o["warning"])),
                     "drawtimepicture": int(bool(o["drawtime"])), "drawtime": o["drawtime"],
                     "status": int(status)})
    return ok(Order_Details=rows)


def patientordercollected(f, files):
    c, p = client_patient(f)
    orders = order_ids(f, p)
    collect(orders, f)
    return ok(message="%d orders collected for %s" % (len(orders), p["name"]))


def patientorderrejected(f, files):
    c, p = client_patient(f)
    orders = order_ids(f, p)
    reject(orders, "Rejected", f)
    return ok(message="%d orders rejected for %s" % (len(orders), p["name"]))


# ---------------------------------------------------------------- labels

def zpl(order, tests):
    p, c = patient_of(order), client_of(order)
    return ("^XA\n^CI28\n^CF0,28\n^FO20,20^FD%s^FS\n^FO20,55^FDDOB %s  Room %s^FS\n^FO20,90^FD%s^FS\n"
            "^FO20,130^BY2^BCN,70,Y,N,N^FD%s^FS\n^FO20,240^FD%s^FS\n^FO20,275^FD%s^FS\n^XZ\n"
            % (p["name"], p["dob"], p["room"], c["name"], order["code"],
               ", ".join(t["code"] for t in tests), today()))


def label(name):
    """Label text for /zpl/order-<id>.zpl, order-<id>-lab-<id>.zpl or patient-<id>.zpl."""
    m = re.fullmatch(r"(order|patient)-(\d+)(?:-lab-(\d+))?\.zpl", name)
    if not m:
        fail("Unknown label")
    if m.group(1) == "patient":
        return "".join(zpl(o, tests_of(o)) for o in orders_of(patient_id=m.group(2)) if not o.get("rejected"))
    o = find("orders", m.group(2), "order")
    return zpl(o, [find("labtests", m.group(3), "lab test")] if m.group(3) else tests_of(o))


def zplfile(f, files):
    o = find("orders", f.get("order_id", ""), "order")
    return ok(link="{BASE}/zpl/order-%s.zpl" % o["id"])


def singlezplfile(f, files):
    o = find("orders", f.get("order_id", ""), "order")
    if str(f.get("labid")) not in [str(t) for t in o["tests"]]:
        fail("Order %s has no lab test '%s'" % (o["code"], f.get("labid")))
    return ok(link="{BASE}/zpl/order-%s-lab-%s.zpl" % (o["id"], f["labid"]))


def patientzplfile(f, files):
    c, p = client_patient(f)
    return ok(link="{BASE}/zpl/patient-%s.zpl" % p["id"])


# ---------------------------------------------------------------- messages

def message_row(thread, m):
    t, a = S["technician"], find("admins", thread["admin_id"], "admin")
    mine = m["from"] == "tech"
    row = {"id": m["id"], "sender_id": t["id"] if mine else a["id"], "receiver_id": a["id"] if mine else t["id"],
           "sender_name": "You" if mine else a["name"],
           "receiver_name": a["name"] if mine else "%s %s" % (t["first_name"], t["last_name"]),
           "datetime": m["datetime"], "filelink": m["file"]}
    if thread["order_id"] is None:
        row.update(message_id=thread["id"], subject=thread["subject"], message=m["text"])
    else:
        row.update(conversation_id=thread["id"], conversation_subject=thread["subject"],
                   conversation_message=m["text"])
    return row


def threads_json(order_id):
    return [[message_row(th, m) for m in th["messages"]] for th in S["threads"]
            if str(th["order_id"]) == str(order_id) and th["messages"]]


def fetchmessages(f, files):
    tech(f)
    return ok(message_details=threads_json(None))


def fetchorderconversation(f, files):
    tech(f)
    o = find("orders", f.get("order_id", ""), "order")
    return ok(message_details=threads_json(o["id"]))


def save_upload(files):
    if not files:
        return ""
    field = "image" if "image" in files else sorted(files)[0]
    filename, data = files[field]
    name = "%d_%s" % (len(os.listdir(FILES_DIR)) + 1, re.sub(r"[^\w.-]", "_", os.path.basename(filename)) or "file")
    with open(os.path.join(FILES_DIR, name), "wb") as out:
        out.write(data)
    S["uploads"].append({"field": field, "filename": filename, "size": len(data), "link": "{BASE}/files/" + name})
    return "{BASE}/files/" + name


def store(f, files, order_id):
    """A reply to thread "message_id", or a new thread (subject, receiver_id, supplyalert,
    servicehub) with its first message; an uploaded file becomes the message's filelink."""
    tech(f)
    text = f.get("message", "").strip()
    if not text:
        fail("Write message first")
    if f.get("message_id"):
        thread = find("threads", f["message_id"], "thread")
        if str(thread["order_id"]) != str(order_id):
            fail("Thread %s does not belong here" % thread["id"])
    else:
        if not f.get("subject", "").strip():
            fail("Subject is required")
        admin = find("admins", f.get("receiver_id", ""), "receiver")
        alert = f.get("supplyalert") == "1"
        hub = find("servicehubs", f.get("servicehub", ""), "service hub")["id"] if alert else None
        thread = {"id": max([th["id"] for th in S["threads"]] + [0]) + 1, "subject": f["subject"].strip(),
                  "admin_id": admin["id"], "order_id": order_id, "supplyalert": int(alert),
                  "servicehub": hub, "messages": []}
        S["threads"].append(thread)
    m = {"id": max([x["id"] for th in S["threads"] for x in th["messages"]] + [0]) + 1, "from": "tech",
         "text": text, "datetime": now(), "file": save_upload(files)}
    thread["messages"].append(m)
    return ok(message="Message sent successfully", message_details=message_row(thread, m))


def storemessage(f, files):
    return store(f, files, None)


def storeorderconversation(f, files):
    return store(f, files, find("orders", f.get("order_id", ""), "order")["id"])


# ---------------------------------------------------------------- plain lists

def adminlist(f, files):
    return ok(adminlist=[{"admin_id": a["id"], "admin_name": a["name"]} for a in S["admins"]])


def servicehub(f, files):
    return ok(servicehublist=[{"servicehub_id": h["id"], "servicehub_name": h["name"]} for h in S["servicehubs"]])


def supplyhub(f, files):
    return ok(servicehubdetails=[{"servicehubname": h["name"], "address": h["address"],
                                  "latitude": h["latitude"], "longitude": h["longitude"]} for h in S["supplyhubs"]])


def reject_reasons(f, files):
    return ok(reasonlist=[{"id": r["id"], "reason": r["reason"]} for r in S["reject_reasons"]])


def geocode(query):
    try:
        lat, lng = map(float, parse_qs(query)["latlng"][0].split(","))
    except (KeyError, ValueError):
        return {"status": "INVALID_REQUEST", "results": []}
    if not S["places"]:
        return {"status": "ZERO_RESULTS", "results": []}
    place = min(S["places"], key=lambda p: distance(lat, lng, p["latitude"], p["longitude"]))
    return {"status": "OK", "results": [{"formatted_address": place["address"],
                                         "geometry": {"location": {"lat": place["latitude"], "lng": place["longitude"]}}}]}


ROUTES = {
    "checklogin": checklogin, "dashboardorders": dashboardorders, "dashboard": dashboard,
    "order_records": order_records, "order_records_details": order_records_details,
    "Orderstatuschange": orderstatuschange, "collectedstatus": collectedstatus, "orderrejected": orderrejected,
    "zplfile": zplfile, "singlezplfile": singlezplfile, "patientzplfile": patientzplfile,
    "dashboardacceptedallroute": acceptallroute, "dashboardrejectedallroute": rejectallroute,
    "dashboardclientorderstatus": clientorderstatus, "dashboardclientrejected": clientrejected,
    "Allcollectedorder": allcollectedorder, "startshift": startshift, "Endshift": endshift,
    "track_location": track_location, "patientslist": patientslist, "patientsorderrecords": patientsorderrecords,
    "patientordercollected": patientordercollected, "patientorderrejected": patientorderrejected,
    "reject_reasons": reject_reasons, "storemessage": storemessage, "storeorderconversation": storeorderconversation,
    "fetchmessages": fetchmessages, "fetchorderconversation": fetchorderconversation,
    "adminlist": adminlist, "servicehub": servicehub, "supplyhub": supplyhub,
}


# ---------------------------------------------------------------- HTTP

def parse_body(content_type, body):
    """Form fields {name: value} and files {name: (filename, bytes)} of a form or multipart body."""
    if not content_type.startswith("multipart/"):
        return {k: v[-1] for k, v in parse_qs(body.decode("utf-8"), keep_blank_values=True).items()}, {}
    head = ("Content-Type: %s\r\n\r\n" % content_type).encode("latin-1")
    msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(head + body)
    fields, files = {}, {}
    for part in msg.iter_parts():
        name, data = part.get_param("name", header="content-disposition"), part.get_payload(decode=True) or b""
        if part.get_filename() is not None:
            files[name] = (part.get_filename(), data)
        else:
            fields[name] = data.decode("utf-8")
    return fields, files


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, content_type="application/json; charset=utf-8"):
        if isinstance(body, str):
            body = body.replace("{BASE}", BASE).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if self.path == "/reset":
            with LOCK:
                S.clear()
                load(DATA)
            return self.send(200, json.dumps({"status": "OK"}))
        m = re.fullmatch(r"/api/client/(\w+)", urlsplit(self.path).path)
        if not m or m.group(1) not in ROUTES:
            return self.send(404, json.dumps({"status": "ERROR", "message": "Unknown endpoint " + self.path}))
        fields, files = parse_body(self.headers.get("Content-Type", ""), body)
        with LOCK:
            S["requests"].append({"endpoint": m.group(1), "fields": fields, "files": sorted(files)})
            try:
                answer = ROUTES[m.group(1)](fields, files)
            except ApiError as e:
                answer = {"status": "ERROR", "message": str(e)}
            self.send(200, json.dumps(answer))

    def do_GET(self):
        url = urlsplit(self.path)
        with LOCK:
            if url.path == "/state":
                return self.send(200, json.dumps(S, indent=1))
            if url.path == "/maps/api/geocode/json":
                return self.send(200, json.dumps(geocode(url.query)))
            if url.path.startswith("/zpl/"):
                try:
                    return self.send(200, label(url.path[5:]), "text/plain; charset=utf-8")
                except ApiError as e:
                    return self.send(404, str(e), "text/plain")
        path = os.path.join(FILES_DIR, os.path.basename(url.path))
        if url.path.startswith("/files/") and os.path.isfile(path):
            with open(path, "rb") as fh:
                return self.send(200, fh.read(), mimetypes.guess_type(path)[0] or "application/octet-stream")
        self.send(404, "Not found", "text/plain")

    def log_message(self, *args):
        pass


def load(path):
    with open(path, encoding="utf-8") as fh:
        S.update(json.load(fh))
    for key in ("threads", "places", "locations", "supplyhubs", "servicehubs", "admins", "reject_reasons"):
        S.setdefault(key, [])
    S["uploads"], S["requests"] = [], []
    for name, text in S.pop("files", {}).items():
        data = base64.b64decode(text[7:]) if text.startswith("base64:") else text.encode("utf-8")
        with open(os.path.join(FILES_DIR, os.path.basename(name)), "wb") as out:
            out.write(data)


def main():
    global BASE, FILES_DIR, DATA
    ap = argparse.ArgumentParser(description="Stand-in lab-service server")
    ap.add_argument("--port", type=int, default=0)
    ap.add_argument("--data", default=os.path.join(HERE, "seed.json"))
    args = ap.parse_args()
    DATA = args.data
    FILES_DIR = tempfile.mkdtemp(prefix="lab-service-")
    signal.signal(signal.SIGTERM, lambda *a: sys.exit(0))
    try:
        load(args.data)
        server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
        BASE = "http://127.0.0.1:%d" % server.server_address[1]
        print("PORT %d" % server.server_address[1], flush=True)
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        shutil.rmtree(FILES_DIR, ignore_errors=True)


if __name__ == "__main__":
    main()
