/*
 * Stand-in for the dispatch web API, /api/driverapp/... (part of the dispatch-server stand-in, see
 * DispatchServer). POST Authenticate checks the vehicle and PIN against dispatch/drivers.json and opens a
 * session (header Driver-Session); every other call needs one. Records come from dispatch/web/<path>.json
 * (path under /api/driverapp/, any case): GET returns the record or, for <list>/<id>, the list element with
 * that id; PUT keeps the body (an object is merged into the record, a list element is replaced by id);
 * calls that act on bookings, bids, documents and history are answered from the records and what was sent.
 */
package stubs.dispatch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.Map;

final class WebApi implements HttpHandler {

    static final String ROOT = "/api/driverapp/";
    private static final String[] ID_KEYS = {"id", "Id", "ID", "autoID", "AutoID", "bookingID", "bookingId", "BookingId"};

    private final Store store;

    WebApi(Store store) {
        this.store = store;
    }

    /** An answer: status and JSON (null: no body), or raw bytes of a content type. */
    private static final class Reply {
        final int status;
        final JsonElement body;
        final byte[] raw;
        final String type;

        Reply(int status, JsonElement body) {
            this(status, body, null, null);
        }

        Reply(int status, JsonElement body, byte[] raw, String type) {
            this.status = status;
            this.body = body;
            this.raw = raw;
            this.type = type;
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String rawPath = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            store.log(new Store.Request(method, rawPath, query, body));
            if (!rawPath.toLowerCase(Locale.ROOT).startsWith(ROOT.toLowerCase(Locale.ROOT))) {
                Http.send(ex, 404, "text/plain", "not a driver app path: " + rawPath);
                return;
            }
            String path = rawPath.substring(ROOT.length());
            while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            String lower = path.toLowerCase(Locale.ROOT);

            Reply r;
            if (lower.equals("authenticate")) {
                r = authenticate(Registration.form(body));
            } else {
                String token = ex.getRequestHeaders().getFirst("Driver-Session");
                JsonObject driver = store.session(token);
                if (driver == null) {
                    r = new Reply(401, message("No valid Driver-Session"));
                } else if (lower.equals("logout") || lower.equals("logoff")) {
                    store.closeSession(token);
                    r = new Reply(200, new JsonObject());
                } else {
                    r = route(method, lower, Registration.form(query), body);
                }
            }
            if (r.raw != null) Http.send(ex, r.status, r.type, r.raw);
            else Http.send(ex, r.status, "application/json; charset=utf-8", r.body == null ? "" : Store.GSON.toJson(r.body));
        } catch (RuntimeException e) {
            Http.send(ex, 500, "application/json", Store.GSON.toJson(message(e.toString())));
        }
    }

    // ---- session ----

    private Reply authenticate(Map<String, String> f) {
        JsonObject s = store.system();
        JsonObject res = new JsonObject();
        res.addProperty("apiVersion", s.get("apiVersion").getAsInt());
        res.addProperty("ghostVersion", s.get("ghostVersion").getAsString());
        res.addProperty("pinLength", s.get("pinLength").getAsInt());
        res.addProperty("graceDays", s.get("graceDays").getAsInt());
        res.addProperty("licensing", s.get("licensing").getAsInt());
        JsonObject d = store.driverByMdtId(parseInt(f.get("MdtId"), -1));
        int error = 0;
        String msg = "";
        if (d == null || parseInt(f.get("SystemId"), -1) != store.systemId()) {
            error = 1;
            msg = "Unknown vehicle";
        } else if (f.containsKey("AccountID") && !f.get("AccountID").equals(d.get("accountID").getAsString())) {
            error = 2;
            msg = "Unknown account";
        } else if (f.containsKey("DriverPin") && parseInt(f.get("DriverPin"), -1) != d.get("pin").getAsInt()) {
            error = 3;
            msg = "Incorrect PIN";
        }
        res.addProperty("paymentOverdue", d != null && d.has("paymentOverdue") && d.get("paymentOverdue").getAsBoolean());
        res.addProperty("error", error);
        res.addProperty("message", msg);
        if (error == 0) res.addProperty("token", store.openSession(d));
        return new Reply(200, res);
    }

    // ---- routing ----

    private Reply route(String method, String path, Map<String, String> query, String body) {
        String[] seg = path.split("/");
        switch (method) {
            case "GET":
                if (path.equals("jobhistory")) return jobHistory(query);
                if (path.startsWith("followonbooking/disable/")) return fobDisable(seg[2]);
                if (path.startsWith("followonbooking/remove/")) return keepAction("followonbooking/removed", seg[2], "Success");
                if (seg.length == 2 && seg[0].equals("officedocuments")) return document(seg[1]);
                return get(path);
            case "POST":
                if (path.endsWith("/details") && json(body).isJsonObject() && json(body).getAsJsonObject().has("BookingIds"))
                    return bookings(json(body).getAsJsonObject().getAsJsonArray("BookingIds"));
                if (path.equals("followonbooking/details")) return booking(json(body).getAsJsonObject().get("BookingId").getAsLong());
                if (path.startsWith("activebooking/bid/")) return activeBookingBid(Long.parseLong(seg[2]));
                if (path.startsWith("activebooking/skip/")) return keepAction("activebooking/skipped", seg[2], "Success");
                if (path.equals("prebooking/bid")) return prebookingBid(query);
                return post(path, body);
            case "PUT":
                if (path.equals("workfilter")) workFilterIntoDetails(body);
                return put(path, body);
            case "DELETE":
                return delete(path);
            default:
                return new Reply(405, message("method " + method));
        }
    }

    private Reply get(String path) {
        JsonElement rec = store.record(path);
        if (rec != null) return new Reply(200, rec);
        int slash = path.lastIndexOf('/');
        if (slash > 0) {
            JsonElement el = element(store.record(path.substring(0, slash)), path.substring(slash + 1));
            if (el != null) return new Reply(200, el);
        }
        return new Reply(404, message("no record for " + path));
    }

    /** PUT: a body with an id updates that element of the list kept at path; an object is merged; else replaced. */
    private Reply put(String path, String body) {
        JsonElement sent = json(body);
        JsonElement rec = store.record(path);
        if (rec != null && rec.isJsonArray() && sent.isJsonObject()) {
            String id = idOf(sent.getAsJsonObject());
            JsonObject el = (JsonObject) element(rec, id);
            if (el == null) return new Reply(404, message("no element " + id + " in " + path));
            mergeByName(el, sent.getAsJsonObject());
            return new Reply(200, el);
        }
        if (rec != null && rec.isJsonObject() && sent.isJsonObject()) {
            mergeByName(rec.getAsJsonObject(), sent.getAsJsonObject());
            return new Reply(200, rec);
        }
        store.putRecord(path, sent);
        return new Reply(200, sent);
    }

    /** POST with no action of its own: the body is kept under path/posted, and the record at path answers. */
    private Reply post(String path, String body) {
        JsonElement sent = body.isEmpty() ? JsonNull.INSTANCE : json(body);
        JsonArray posted = list(path + "/posted");
        posted.add(sent);
        JsonElement rec = store.record(path);
        if (rec != null) return new Reply(200, rec);
        return new Reply(200, sent.isJsonNull() ? new JsonObject() : sent);
    }

    private Reply delete(String path) {
        int slash = path.lastIndexOf('/');
        if (slash > 0) {
            JsonElement list = store.record(path.substring(0, slash));
            JsonElement el = element(list, path.substring(slash + 1));
            if (el != null) {
                list.getAsJsonArray().remove(el);
                return new Reply(200, el);
            }
        }
        return new Reply(404, message("no record for " + path));
    }

    /** officedocuments/<id>: the document's file (dispatch/web/officedocuments/<id>.txt or .pdf). */
    private Reply document(String id) {
        JsonElement doc = element(store.record("officedocuments"), id);
        if (doc == null) return new Reply(404, message("no document " + id));
        JsonElement type = doc.getAsJsonObject().get("fileType");
        String ext = type == null || type.isJsonNull() ? ".txt" : type.getAsString();
        java.io.File f = store.file("web/officedocuments/" + id + ext);
        try {
            return new Reply(200, null, java.nio.file.Files.readAllBytes(f.toPath()), ".pdf".equals(ext) ? "application/pdf" : "text/plain; charset=utf-8");
        } catch (IOException e) {
            return new Reply(404, message("no file for document " + id));
        }
    }

    /** The work filter the app puts is the one the driver details carry from then on. */
    private void workFilterIntoDetails(String body) {
        JsonElement details = store.record("details");
        JsonElement sent = json(body);
        if (details != null && details.isJsonObject() && sent.isJsonObject()) details.getAsJsonObject().add("workFilter", sent);
    }

    // ---- bookings, bids, history ----

    private JsonObject findBooking(long id) {
        for (String list : new String[]{"activebooking", "prebooking", "followonbooking"}) {
            JsonElement el = element(store.record(list), Long.toString(id));
            if (el != null) return el.getAsJsonObject();
        }
        return null;
    }

    private Reply bookings(JsonArray ids) {
        JsonArray found = new JsonArray();
        for (JsonElement id : ids) {
            JsonObject b = findBooking(id.getAsLong());
            if (b != null) found.add(b);
        }
        JsonObject res = new JsonObject();
        res.add("bookings", found);
        return new Reply(200, res);
    }

    private Reply booking(long id) {
        JsonObject b = findBooking(id);
        return b == null ? new Reply(404, message("no booking " + id)) : new Reply(200, b);
    }

    private Reply activeBookingBid(long id) {
        JsonObject b = (JsonObject) element(store.record("activebooking"), Long.toString(id));
        String result = b == null ? "BookingUnavailable" : "Success";
        if (b != null) list("activebooking/bids").add(new JsonPrimitive(id));
        return action(id, result);
    }

    private Reply keepAction(String listPath, String id, String result) {
        list(listPath).add(new JsonPrimitive(id));
        return action(Long.parseLong(id), result);
    }

    private Reply fobDisable(String disable) {
        JsonObject res = new JsonObject();
        res.addProperty("IsDisabled", Boolean.parseBoolean(disable));
        store.putRecord("followonbooking/disabled", res);
        return new Reply(200, res);
    }

    /**
     * Prebooking/Bid?Id=..&OverridePrebookingConflict=..: a bid on a prebooking whose pickup time equals
     * one already bid on is a conflict unless overridden; a bid is kept in Prebooking/Bids.
     */
    private Reply prebookingBid(Map<String, String> q) {
        long id = Long.parseLong(q.get("Id"));
        JsonObject b = (JsonObject) element(store.record("prebooking"), Long.toString(id));
        if (b == null) return action(id, "BookingUnavailable");
        JsonArray bids = list("prebooking/bids");
        for (JsonElement e : bids) {
            JsonObject other = e.getAsJsonObject();
            if (other.get("id").getAsLong() == id) return action(id, "Success");
        }
        boolean override = Boolean.parseBoolean(q.get("OverridePrebookingConflict"));
        if (!override && b.has("pickupDate")) {
            for (JsonElement e : bids) {
                JsonObject other = (JsonObject) element(store.record("prebooking"), e.getAsJsonObject().get("id").getAsString());
                if (other != null && b.get("pickupDate").equals(other.get("pickupDate"))) return action(id, "ConflictOverridable");
            }
        }
        JsonObject bid = new JsonObject();
        bid.addProperty("id", id);
        bids.add(bid);
        return action(id, "Success");
    }

    /** JobHistory?From=..&To=..: the jobs in dispatch/web/jobhistory.json whose pickupDate lies in the range. */
    private Reply jobHistory(Map<String, String> q) {
        LocalDateTime from = date(q.get("From")), to = date(q.get("To"));
        JsonArray out = new JsonArray();
        JsonElement all = store.record("jobhistory/all");
        if (all != null) for (JsonElement e : all.getAsJsonArray()) {
            JsonElement d = e.getAsJsonObject().get("pickupDate");
            LocalDateTime t = d == null ? null : date(d.getAsString());
            if (t != null && (from == null || !t.isBefore(from)) && (to == null || !t.isAfter(to))) out.add(e);
        }
        return new Reply(200, out);
    }

    // ---- helpers ----

    private static Reply action(long id, String result) {
        JsonObject res = new JsonObject();
        res.addProperty("id", id);
        res.addProperty("bookingId", id);
        res.addProperty("result", result);
        return new Reply(200, res);
    }

    private JsonArray list(String path) {
        JsonElement rec = store.record(path);
        if (rec == null || !rec.isJsonArray()) {
            rec = new JsonArray();
            store.putRecord(path, rec);
        }
        return rec.getAsJsonArray();
    }

    private static JsonElement element(JsonElement list, String id) {
        if (list != null && list.isJsonObject()) return id.equalsIgnoreCase(idOf(list.getAsJsonObject())) ? list : null;
        if (list == null || !list.isJsonArray()) return null;
        for (JsonElement e : list.getAsJsonArray()) {
            if (e.isJsonObject() && id.equalsIgnoreCase(idOf(e.getAsJsonObject()))) return e;
        }
        return null;
    }

    private static String idOf(JsonObject o) {
        for (String k : ID_KEYS) if (o.has(k) && !o.get(k).isJsonNull()) return o.get(k).getAsString();
        return null;
    }

    /** Copies sent's fields into target, matching names case-insensitively (the app posts "AutoID", "Accepted"). */
    private static void mergeByName(JsonObject target, JsonObject sent) {
        for (Map.Entry<String, JsonElement> e : sent.entrySet()) {
            String name = e.getKey();
            for (String k : target.keySet()) {
                if (k.equalsIgnoreCase(name)) {
                    name = k;
                    break;
                }
            }
            target.add(name, e.getValue());
        }
    }

    private static JsonElement json(String body) {
        try {
            return body == null || body.isEmpty() ? new JsonObject() : JsonParser.parseString(body);
        } catch (JsonSyntaxException e) {
            return new JsonPrimitive(body);
        }
    }

    private static LocalDateTime date(String s) {
        if (s == null || s.isEmpty()) return null;
        try {
            return LocalDateTime.parse(s.length() > 19 ? s.substring(0, 19) : s);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static int parseInt(String s, int dflt) {
        try {
            return s == null ? dflt : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }
}
