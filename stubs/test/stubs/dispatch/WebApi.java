/*
 * Stand-in for the dispatch web API, /api/driverapp/... (part of the dispatch-server stand-in, see
 * DispatchServer). POST Authenticate checks the system, vehicle and PIN (or account) against
 * dispatch/drivers.json, answers with the error numbers the app reads, and opens a session (header
 * Driver-Session); every other call needs one. Records come from dispatch/web/<path>.json
 * (path under /api/driverapp/, any case): GET returns the record or, for <list>/<id>, the list element with
 * that id (details: the signed-in driver's, details/<vehicle>; driversheet2?sheetId=..: that sheet); PUT
 * keeps the body (an object is merged into the record, a list element is replaced by id); calls that act on
 * bookings, bids, documents, payments and history (reports filtered by the From/To sent) are answered from
 * the records and what was sent. cloverauthorise gives the token the Clover stand-in takes.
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
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.Map;

final class WebApi implements HttpHandler {

    static final String ROOT = "/api/driverapp/";
    private static final String[] ID_KEYS = {"id", "Id", "ID", "autoID", "AutoID", "bookingID", "bookingId", "BookingId"};

    private final Store store;
    /** The driver whose session the request being answered carries (set per request, per thread). */
    private final ThreadLocal<JsonObject> session = new ThreadLocal<>();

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
            byte[] raw = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            boolean binary = type != null && (type.startsWith("image/") || type.startsWith("application/octet-stream"));
            String body = binary ? "" : new String(raw, StandardCharsets.UTF_8);
            store.log(new Store.Request(method, rawPath, query, body));
            if (rawPath.startsWith("/pay/")) {
                payPage(ex, rawPath.substring(5));
                return;
            }
            if (!rawPath.toLowerCase(Locale.ROOT).startsWith(ROOT.toLowerCase(Locale.ROOT))) {
                Http.send(ex, 404, "text/plain", "not a driver app path: " + rawPath);
                return;
            }
            String path = rawPath.substring(ROOT.length()).replaceAll("/+", "/");
            while (path.startsWith("/")) path = path.substring(1);
            while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            String lower = path.toLowerCase(Locale.ROOT);

            Reply r;
            if (lower.equals("authenticate")) {
                r = authenticate(Registration.form(body), ex.getRequestHeaders().getFirst("Accept"));
            } else {
                String token = ex.getRequestHeaders().getFirst("Driver-Session");
                JsonObject driver = store.session(token);
                if (driver == null) {
                    r = new Reply(401, message("No valid Driver-Session"));
                } else if (lower.equals("logout") || lower.equals("logoff")) {
                    session.set(driver);
                    store.closeSession(token);
                    r = new Reply(200, new JsonObject());
                } else {
                    session.set(driver);
                    r = binary ? upload(lower, Registration.form(query), raw, type) : route(method, lower, Registration.form(query), body);
                }
            }
            if (r.status == 404) store.logMissing(method + " " + rawPath);
            if (r.raw != null) Http.send(ex, r.status, r.type, r.raw);
            else Http.send(ex, r.status, "application/json; charset=utf-8", r.body == null ? "" : Store.GSON.toJson(r.body));
        } catch (RuntimeException e) {
            Http.send(ex, 500, "application/json", Store.GSON.toJson(message(e.toString())));
        }
    }

    // ---- session ----

    /**
     * Authenticate: JSON, or for an Accept of XML (the business core's re-authentication) the same fields
     * as attributes of an AuthenticationResponse element, the form its XML reader reads.
     */
    private Reply authenticate(Map<String, String> f, String accept) {
        JsonObject s = store.system();
        JsonObject res = new JsonObject();
        res.addProperty("apiVersion", s.get("apiVersion").getAsInt());
        res.addProperty("ghostVersion", s.get("ghostVersion").getAsString());
        res.addProperty("pinLength", s.get("pinLength").getAsInt());
        res.addProperty("graceDays", s.get("graceDays").getAsInt());
        res.addProperty("licensing", s.get("licensing").getAsInt());
        // The error numbers are those SplashActivity reads: 1 wrong system, 2 unknown vehicle, 4 PIN needed,
        // 5 wrong PIN; any other number shows the message.
        JsonObject d = store.driverByMdtId(parseInt(f.get("MdtId"), -1));
        int pinLength = s.get("pinLength").getAsInt();
        int error = 0;
        String msg = "";
        if (parseInt(f.get("SystemId"), -1) != store.systemId()) {
            error = 1;
            msg = "Wrong system";
        } else if (d == null) {
            error = 2;
            msg = "Unknown vehicle";
        } else if (!f.getOrDefault("AccountID", "").isEmpty()) {
            // An account the registration service's LogOn gave stands for the driver: no PIN then.
            if (!f.get("AccountID").equals(d.get("accountID").getAsString())) {
                error = 10;
                msg = "Unknown account";
            }
        } else if (!f.containsKey("DriverPin")) {
            if (pinLength > 0) {
                error = 4;
                msg = "PIN required";
            }
        } else if (parseInt(f.get("DriverPin"), -1) != d.get("pin").getAsInt()) {
            error = 5;
            msg = "Incorrect PIN";
        }
        res.addProperty("paymentOverdue", d != null && d.has("paymentOverdue") && d.get("paymentOverdue").getAsBoolean());
        res.addProperty("error", error);
        res.addProperty("message", msg);
        if (error == 0) res.addProperty("token", store.openSession(d));
        if (accept == null || !accept.contains("xml")) return new Reply(200, res);
        StringBuilder xml = new StringBuilder("<AuthenticationResponse");
        for (Map.Entry<String, JsonElement> e : res.entrySet())
            xml.append(' ').append(e.getKey()).append("=\"").append(Registration.escape(e.getValue().getAsString()).replace("\"", "&quot;")).append('"');
        return new Reply(200, null, xml.append("/>").toString().getBytes(StandardCharsets.UTF_8), "text/xml; charset=utf-8");
    }

    // ---- routing ----

    private Reply route(String method, String path, Map<String, String> query, String body) {
        String[] seg = path.split("/");
        switch (method) {
            case "GET":
                if (path.equals("jobhistory")) return jobHistory(query);
                if (path.equals("jobhistory/hours"))
                    return inRange("jobhistory/hours" + ("AVERAGE".equalsIgnoreCase(query.get("Subject")) ? "/average" : ""), "hour", query);
                if (path.equals("missedjobs/hours")) return inRange("missedjobs/hours", "hour", query);
                if (path.equals("shifthistory")) return shifts(query);
                if (path.equals("busyhistory")) return busy(query);
                if (path.equals("vehiclegpstracks")) return tracks(query);
                if (path.startsWith("followonbooking/disable/")) return fobDisable(seg[2]);
                if (path.startsWith("followonbooking/remove/")) return keepAction("followonbooking/removed", seg[2], "Success");
                if (seg.length == 2 && seg[0].equals("officedocuments")) return document(seg[1]);
                if (path.equals("jobcodesearch")) return jobCodeSearch(query.getOrDefault("code", ""));
                if (seg.length == 2 && seg[0].equals("driverimage")) return kept("driverimage/" + seg[1]);
                if (seg.length == 3 && path.startsWith("challenges/forthisjob/")) return challengesForJob(Long.parseLong(seg[2]));
                if (path.equals("createthirdpartypaytoken")) return token("token");
                if (path.equals("cloverauthorise")) return new Reply(200, null, store.newCloverToken().getBytes(StandardCharsets.UTF_8), "text/plain");
                if (path.equals("details")) return get(detailsPath());
                if (path.equals("driversheet2")) return get("driversheet2/" + query.getOrDefault("sheetId", ""));
                return get(path);
            case "POST":
                if (path.equals("activebooking/details")) return bookings(ids(json(body), new JsonArray()), true);
                if (path.equals("followonbooking/details")) return booking(json(body).getAsJsonObject().get("BookingId").getAsLong());
                if (path.startsWith("activebooking/bid/")) return activeBookingBid(Long.parseLong(seg[2]));
                if (path.startsWith("activebooking/skip/")) return keepAction("activebooking/skipped", seg[2], "Success");
                if (path.equals("prebooking/bid")) return prebookingBid(query);
                if (path.equals("prebooking/ids")) return prebookingIds(json(body).getAsJsonObject());
                if (path.equals("prebooking/details")) return bookings(ids(json(body), new JsonArray()), false);
                if (path.equals("driverdetailsupdate") || path.equals("driverlicenceupdate")) return pending(detailsPath(), body);
                if (seg.length == 3 && seg[0].equals("perks") && seg[2].equals("activate")) return activatePerk(seg[1]);
                if (path.equals("instapay/accepttncs")) return setDetail("instapayAdditionalInformationAccepted", new JsonPrimitive(true));
                if (path.equals("instapay/savedriverdetails")) return instapayDetails(json(body).getAsJsonObject());
                if (path.equals("instapay/withdraw")) return withdraw(json(body).getAsJsonObject());
                if (path.equals("payment")) return payment(json(body).getAsJsonObject());
                if (path.equals("sendpaymentlink")) return customerLink(json(body).getAsJsonObject());
                if (path.equals("validateacecard")) return aceCard(json(body).getAsJsonObject());
                if (path.equals("authorise")) return authorise(json(body).getAsJsonObject());
                if (path.equals("resetpassword")) return resetPassword();
                if (path.equals("vehicledetailsupdate") || path.startsWith("vehiclelicenceupdate/")) return pending("vehicledetails", body);
                if (seg.length == 3 && seg[0].equals("jobpreview") && seg[2].equals("reject")) return rejectAssigned(Long.parseLong(seg[1]));
                if (seg.length == 3 && seg[0].equals("jobpreview")) return jobPreviewAction(Long.parseLong(seg[1]), seg[2]);
                if (path.equals("senddriverpaymentlinktext")) return linkText(json(body).getAsJsonObject());
                if (seg.length == 3 && seg[0].equals("jobcodesearch") && seg[2].equals("confirm"))
                    return keepAction("jobcodesearch/confirmed", seg[1], "Success");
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
        // A picture kept as a file (web/customlogo.png ...)
        for (String ext : new String[]{".png", ".jpg"}) {
            java.io.File f = store.file("web/" + path + ext);
            if (f.isFile()) {
                try {
                    return new Reply(200, null, java.nio.file.Files.readAllBytes(f.toPath()), ext.equals(".png") ? "image/png" : "image/jpeg");
                } catch (IOException e) {
                    return new Reply(500, message(e.toString()));
                }
            }
        }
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

    /**
     * Bodies that are not JSON: a picture for a job (uploadpicture?jobId=..&fileType=..&fileName=.., answered
     * with the new picture's number), the driver's own picture (driverimage, read back by
     * driverimage/<call sign>, its date kept as the details' pictureDate) and a signature (signature/<booking
     * id>). Each is kept as sent.
     */
    private Reply upload(String path, Map<String, String> q, byte[] raw, String type) {
        JsonObject meta = new JsonObject();
        meta.addProperty("path", path);
        meta.addProperty("contentType", type);
        meta.addProperty("bytes", raw.length);
        q.forEach(meta::addProperty);
        JsonArray uploads = list("uploads");
        uploads.add(meta);
        if (path.equals("uploadpicture")) {
            // The new attachment's number: the next after the one kept under uploadpicture, else the count.
            JsonElement last = store.record("uploadpicture");
            int id = last != null && last.isJsonPrimitive() ? last.getAsInt() : uploads.size();
            store.putRecord("uploadpicture", new JsonPrimitive(id + 1));
            return new Reply(200, null, Integer.toString(id).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
        if (path.equals("driverimage")) {
            JsonObject details = (JsonObject) store.record(detailsPath());
            String callSign = details == null || !details.has("callSign") ? "" : details.get("callSign").getAsString().toLowerCase(Locale.ROOT);
            binaries.put("driverimage/" + callSign, raw);
            binaries.put("driverimage/" + callSign + ".type", type.getBytes(StandardCharsets.UTF_8));
            if (details != null) details.addProperty("pictureDate", LocalDateTime.now().withNano(0).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
        } else {
            binaries.put(path, raw);
        }
        return new Reply(200, new JsonObject());
    }

    private final Map<String, byte[]> binaries = new java.util.concurrent.ConcurrentHashMap<>();

    /** Binary content kept from an upload (driverimage/<call sign>), else the record or file at the path. */
    private Reply kept(String path) {
        byte[] b = binaries.get(path);
        if (b == null) return get(path);
        byte[] type = binaries.get(path + ".type");
        return new Reply(200, null, b, type == null ? "application/octet-stream" : new String(type, StandardCharsets.UTF_8));
    }

    /** Details updates wait for the office: the sent pendingUpdates join the record's pendingUpdates. */
    private Reply pending(String recordPath, String body) {
        JsonElement rec = store.record(recordPath);
        JsonElement sent = json(body);
        if (rec == null || !rec.isJsonObject() || !sent.isJsonObject() || !sent.getAsJsonObject().has("pendingUpdates"))
            return post(recordPath + "update", body);
        JsonObject o = rec.getAsJsonObject();
        if (!o.has("pendingUpdates") || !o.get("pendingUpdates").isJsonArray()) o.add("pendingUpdates", new JsonArray());
        o.getAsJsonArray("pendingUpdates").addAll(sent.getAsJsonObject().getAsJsonArray("pendingUpdates"));
        return new Reply(200, new JsonObject());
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
        JsonElement details = store.record(detailsPath());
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

    /** The known bookings among ids: a list, or {"bookings": list} (ActiveBidBookingDetails). */
    private Reply bookings(JsonArray ids, boolean wrapped) {
        JsonArray found = new JsonArray();
        for (JsonElement id : ids) {
            JsonObject b = findBooking(id.getAsLong());
            if (b != null) found.add(b);
        }
        if (!wrapped) return new Reply(200, found);
        JsonObject res = new JsonObject();
        res.add("bookings", found);
        return new Reply(200, res);
    }

    // ---- account, incentives, payments ----

    /** The signed-in driver's details: dispatch/web/details/<vehicle>.json. */
    private String detailsPath() {
        return "details/" + session.get().get("mdtId").getAsInt();
    }

    private JsonObject details() {
        JsonElement d = store.record(detailsPath());
        return d != null && d.isJsonObject() ? d.getAsJsonObject() : new JsonObject();
    }

    private Reply setDetail(String field, JsonElement value) {
        details().add(field, value);
        return new Reply(200, null);
    }

    /** authorise {email}: the e-mail becomes the signed-in driver's account name, unless another driver's account has it. */
    private Reply authorise(JsonObject body) {
        String email = body.has("email") ? body.get("email").getAsString() : "";
        JsonObject driver = session.get();
        JsonObject res = new JsonObject();
        JsonObject holder = store.driverByUsername(email);
        boolean ok = driver != null && !email.isEmpty() && (holder == null || holder == driver);
        res.addProperty("success", ok);
        if (!ok) res.addProperty("error", "E-mail address in use");
        if (ok) driver.addProperty("username", email);
        return new Reply(200, res);
    }

    /** resetpassword: a reset mail goes to the signed-in driver's account. */
    private Reply resetPassword() {
        JsonObject res = new JsonObject();
        res.addProperty("success", session.get() != null);
        if (session.get() != null) list("resetpassword/sent").add(session.get().get("username"));
        return new Reply(200, res);
    }

    /** perks/<id>/activate: uses one held perk; none left is a bad request. */
    private Reply activatePerk(String id) {
        JsonObject perk = (JsonObject) element(store.record("perks"), id);
        if (perk == null) return new Reply(404, error("No perk " + id));
        int held = perk.has("currentHeld") && !perk.get("currentHeld").isJsonNull() ? perk.get("currentHeld").getAsInt() : 0;
        if (held <= 0) return new Reply(400, error("No " + perk.get("name").getAsString() + " left to use"));
        perk.addProperty("currentHeld", held - 1);
        list("perks/activated").add(new JsonPrimitive(id));
        return new Reply(200, new JsonObject());
    }

    /** challenges/forthisjob/<booking>: the running challenges a known booking counts towards. */
    private Reply challengesForJob(long bookingId) {
        JsonArray out = new JsonArray();
        JsonElement all = store.record("driverchallengesprogress");
        if (findBooking(bookingId) != null && all != null) for (JsonElement e : all.getAsJsonArray()) {
            JsonObject c = e.getAsJsonObject();
            if (c.has("isFrozen") && c.get("isFrozen").getAsBoolean()) continue;
            JsonObject j = new JsonObject();
            j.add("autoID", c.get("challengeID"));
            j.add("currentBookingsCount", c.get("currentBookingsCount"));
            j.add("bookingsGoal", c.get("bookingsGoal"));
            JsonObject perk = c.has("perk") && c.get("perk").isJsonObject() ? c.getAsJsonObject("perk").deepCopy() : null;
            if (perk != null) {
                if (!perk.has("conditions")) perk.add("conditions", new JsonArray());
                if (!perk.has("sourceName")) perk.add("sourceName", c.get("name"));
                if (!perk.has("sourceDescription")) perk.add("sourceDescription", c.get("description"));
                if (!perk.has("pointCost")) perk.add("pointCost", JsonNull.INSTANCE);
            }
            j.add("perk", perk == null ? JsonNull.INSTANCE : perk);
            out.add(j);
        }
        return new Reply(200, out);
    }

    /** instapay/savedriverdetails: the bank account is kept and InstaPay counts as set up for the driver. */
    private Reply instapayDetails(JsonObject body) {
        store.putRecord("instapay/bankaccount", body);
        JsonObject d = details();
        d.addProperty("instapayConfigured", true);
        if (body.has("firstName")) d.add("instapayFirstName", body.get("firstName"));
        if (body.has("lastName")) d.add("instapaySurname", body.get("lastName"));
        return new Reply(200, null);
    }

    /** instapay/withdraw {Amount, ExpectedFee}: within what is available and the daily limit, at today's fee (none on the fee-free day). */
    private Reply withdraw(JsonObject body) {
        JsonObject info = (JsonObject) store.record("instapay/details");
        JsonObject can = (JsonObject) store.record("instapay/canwithdraw");
        long amount = body.get("Amount").getAsLong();
        JsonElement fee = body.get("ExpectedFee");
        long available = info.get("availableToWithdraw").getAsLong();
        long today = 0;
        for (JsonElement w : list("instapay/withdrawals")) today += w.getAsJsonObject().get("Amount").getAsLong();
        JsonObject res = new JsonObject();
        if (store.record("instapay/bankaccount") == null) {
            res.addProperty("message", "No bank account saved");
        } else if (!can.get("canWithdraw").getAsBoolean()) {
            res.addProperty("message", "Withdrawals are not available");
        } else if (fee != null && !fee.isJsonNull() && can.has("withdrawalFee") && fee.getAsInt() != (feeFreeToday(can) ? 0 : can.get("withdrawalFee").getAsInt())) {
            res.addProperty("message", "The fee has changed");
        } else if (amount <= 0 || amount > available || amount > info.get("withdrawalLimit").getAsLong()) {
            res.addProperty("message", "Amount not available");
        } else if (today + amount > info.get("maxWithdrawalPerDay").getAsLong()) {
            res.addProperty("message", "Daily limit reached");
        } else {
            info.addProperty("availableToWithdraw", available - amount);
            list("instapay/withdrawals").add(body);
            // A message on a 200 is the app's sign of a refused withdrawal: none on success.
            return new Reply(200, res);
        }
        return new Reply(400, res);
    }

    /** Whether today is canwithdraw's feeFreeDay (a day's name, "Friday"). */
    private static boolean feeFreeToday(JsonObject can) {
        JsonElement day = can.get("feeFreeDay");
        return day != null && !day.isJsonNull() && day.getAsString().equalsIgnoreCase(java.time.LocalDate.now().getDayOfWeek().name());
    }

    /**
     * payment: {amount} asks for a link to pay money in; {amount, cardLastFourDigits} pays with a card the
     * driver saved, which takes the amount off what is outstanding (an unknown card is refused). The card's
     * issuer declines unless a test sets the amount it approves up to (web record payment/limit/<last four>).
     */
    private Reply payment(JsonObject body) {
        int amount = body.has("amount") ? body.get("amount").getAsInt() : 0;
        if (amount <= 0) return new Reply(400, message("No amount"));
        if (body.has("cardLastFourDigits")) {
            int last4 = body.get("cardLastFourDigits").getAsInt();
            boolean known = false;
            JsonElement cards = details().get("payInSavedCards");
            if (cards != null && cards.isJsonArray()) for (JsonElement c : cards.getAsJsonArray())
                if (c.getAsJsonObject().get("cardLastFour").getAsInt() == last4) known = true;
            if (!known) return new Reply(400, null, "Card not found".getBytes(StandardCharsets.UTF_8), "text/plain");
            JsonElement limit = store.record("payment/limit/" + last4);
            if (limit == null || amount > limit.getAsInt()) return new Reply(400, null, "Card declined".getBytes(StandardCharsets.UTF_8), "text/plain");
            JsonObject bal = (JsonObject) store.record("balance2");
            if (bal != null) {
                bal.addProperty("balance", bal.get("balance").getAsInt() + amount);
                bal.addProperty("currentBalance", bal.get("currentBalance").getAsInt() + amount);
                bal.addProperty("outstandingAmount", Math.max(0, bal.get("outstandingAmount").getAsInt() - amount));
                bal.addProperty("lastPayment", amount);
            }
            list("payment/cards").add(body);
            return new Reply(200, null, "Success".getBytes(StandardCharsets.UTF_8), "text/plain");
        }
        JsonObject res = new JsonObject();
        res.addProperty("paymentLink", link("pay-in", amount));
        res.addProperty("expiry", 900);
        return new Reply(200, res);
    }

    /** SendPaymentLink {bookingID}: a link for the passenger to pay a known booking. */
    private Reply customerLink(JsonObject body) {
        long id = body.get("bookingID").getAsLong();
        JsonObject b = findBooking(id);
        if (b == null) return new Reply(404, message("no booking " + id));
        JsonObject res = new JsonObject();
        res.addProperty("url", link("booking " + id, b.has("price") ? b.get("price").getAsInt() : 0));
        res.addProperty("expiry", 900);
        return new Reply(200, res);
    }

    /** validateACEcard {bookingId, cardClientId}: the card must be one the office knows. */
    private Reply aceCard(JsonObject body) {
        JsonElement cards = store.record("acecards");
        String card = body.has("cardClientId") ? body.get("cardClientId").getAsString() : "";
        boolean ok = cards != null && cards.getAsJsonArray().contains(new JsonPrimitive(card)) && findBooking(body.get("bookingId").getAsLong()) != null;
        list("acecards/validated").add(body);
        return ok ? new Reply(200, null) : new Reply(400, message("Card not accepted"));
    }

    private Reply token(String field) {
        JsonObject res = new JsonObject();
        res.addProperty(field, java.util.UUID.randomUUID().toString());
        return new Reply(200, res);
    }

    /** A payment page on this server, kept under pay/links. */
    private String link(String what, int amount) {
        String id = java.util.UUID.randomUUID().toString();
        JsonObject l = new JsonObject();
        l.addProperty("id", id);
        l.addProperty("for", what);
        l.addProperty("amount", amount);
        list("pay/links").add(l);
        return "http://127.0.0.1:" + store.ports().web + "/pay/" + id;
    }

    private void payPage(HttpExchange ex, String id) throws IOException {
        JsonElement l = element(store.record("pay/links"), id);
        if (l == null) {
            Http.send(ex, 404, "text/html", "<html><body>Unknown payment link</body></html>");
            return;
        }
        JsonObject o = l.getAsJsonObject();
        Http.send(ex, 200, "text/html; charset=utf-8", "<html><body><h1>Payment</h1><p>" + Registration.escape(o.get("for").getAsString())
                + ": " + o.get("amount").getAsInt() + "</p></body></html>");
    }

    private static JsonObject error(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("errorMessage", text);
        return o;
    }

    /** Every number under an id-like key anywhere in the body (ids, bookingId, BookingIds, ...). */
    private static JsonArray ids(JsonElement e, JsonArray out) {
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) ids(x, out);
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                String k = m.getKey().toLowerCase(Locale.ROOT);
                JsonElement v = m.getValue();
                boolean idKey = k.equals("id") || k.equals("ids") || k.equals("bookingid") || k.equals("bookingids");
                if (idKey && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) out.add(v);
                else if (idKey && v.isJsonArray()) {
                    for (JsonElement x : v.getAsJsonArray()) {
                        if (x.isJsonPrimitive() && x.getAsJsonPrimitive().isNumber()) out.add(x);
                        else ids(x, out);
                    }
                } else ids(v, out);
            }
        }
        return out;
    }

    /**
     * Prebooking/Ids: the prebookings whose pickup zone, destination zone and pickup time match the
     * filter sent (missing parts match all), as {id, rowVersion}.
     */
    private Reply prebookingIds(JsonObject f) {
        JsonArray out = new JsonArray();
        JsonElement all = store.record("prebooking");
        LocalDateTime from = f.has("pickupTimeFrom") ? date(f.get("pickupTimeFrom").getAsString()) : null;
        LocalDateTime to = f.has("pickupTimeTo") ? date(f.get("pickupTimeTo").getAsString()) : null;
        if (all != null) for (JsonElement e : all.getAsJsonArray()) {
            JsonObject b = e.getAsJsonObject();
            if (!zoneIn(b, "Pickup", f.get("pickupZones")) || !zoneIn(b, "Destination", f.get("destinationZones"))) continue;
            LocalDateTime t = b.has("pickupDate") ? date(b.get("pickupDate").getAsString()) : null;
            if (t != null && ((from != null && t.isBefore(from)) || (to != null && t.isAfter(to)))) continue;
            JsonObject id = new JsonObject();
            id.addProperty("id", b.get("bookingID").getAsLong());
            id.addProperty("rowVersion", b.has("rowVersion") ? b.get("rowVersion").getAsInt() : 1);
            out.add(id);
        }
        return new Reply(200, out);
    }

    private static boolean zoneIn(JsonObject booking, String stageType, JsonElement zones) {
        if (zones == null || !zones.isJsonArray() || zones.getAsJsonArray().size() == 0) return true;
        if (!booking.has("stages")) return false;
        for (JsonElement st : booking.getAsJsonArray("stages")) {
            JsonObject s = st.getAsJsonObject();
            boolean type = stageType.equals(s.get("type").getAsString()) || ("Destination".equals(stageType) && !"Pickup".equals(s.get("type").getAsString()));
            if (type && s.has("zone") && zones.getAsJsonArray().contains(s.get("zone"))) return true;
        }
        return false;
    }

    /** jobcodesearch?code=..: the bookings whose jobCode (or booking id) is the code. */
    private Reply jobCodeSearch(String code) {
        JsonArray out = new JsonArray();
        for (String list : new String[]{"activebooking", "prebooking", "followonbooking"}) {
            JsonElement all = store.record(list);
            if (all != null) for (JsonElement e : all.getAsJsonArray()) {
                JsonObject b = e.getAsJsonObject();
                JsonElement jc = b.get("jobCode");
                if ((jc != null && code.equalsIgnoreCase(jc.getAsString())) || code.equals(b.get("bookingID").getAsString())) out.add(b);
            }
        }
        return new Reply(200, out);
    }

    /** jobpreview/<id>/<action>: release (or reject) takes the booking off the driver's preview list. */
    private Reply jobPreviewAction(long id, String action) {
        JsonElement all = store.record("jobpreview");
        JsonElement b = element(all, Long.toString(id));
        JsonObject res = new JsonObject();
        res.addProperty("id", id);
        if (b == null) {
            res.addProperty("result", "BookingUnavailable");
        } else {
            all.getAsJsonArray().remove(b);
            list("jobpreview/" + action).add(new JsonPrimitive(id));
            res.addProperty("result", "release".equals(action) ? "Released" : "Success");
        }
        return new Reply(200, res);
    }

    private Reply booking(long id) {
        JsonObject b = findBooking(id);
        return b == null ? new Reply(404, message("no booking " + id)) : new Reply(200, b);
    }

    /** activebooking/bid/<id>: a bid on a booking on offer, refused while busy unless settings allow bids then. */
    private Reply activeBookingBid(long id) {
        JsonObject b = (JsonObject) element(store.record("activebooking"), Long.toString(id));
        JsonElement settings = store.record("settings");
        boolean bidBusy = settings != null && settings.isJsonObject() && settings.getAsJsonObject().has("busyZones")
                && "bid".equals(settings.getAsJsonObject().get("busyZones").getAsString());
        String result = b == null ? "BookingUnavailable" : store.busy() && !bidBusy ? "CannotBidWhileBusy" : "Success";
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

    /** JobHistory?From=..&To=..: the jobs in dispatch/web/jobhistory/all.json whose pickupDate lies in the range. */
    private Reply jobHistory(Map<String, String> q) {
        return new Reply(200, within(store.record("jobhistory/all"), "pickupDate", date(q.get("From")), date(q.get("To"))));
    }

    /**
     * jobhistory/hours (Subject=SELF, or AVERAGE from jobhistory/hours/average), missedjobs/hours:
     * the periods kept at recordPath whose time (field) lies in From..To.
     */
    private Reply inRange(String recordPath, String field, Map<String, String> q) {
        return new Reply(200, within(store.record(recordPath), field, date(q.get("From")), date(q.get("To"))));
    }

    /** shifthistory?From=..&To=..: the shifts that overlap the range (a shift still running has no "to"). */
    private Reply shifts(Map<String, String> q) {
        LocalDateTime from = date(q.get("From")), to = date(q.get("To"));
        JsonArray out = new JsonArray();
        JsonElement all = store.record("shifthistory");
        if (all != null) for (JsonElement e : all.getAsJsonArray()) {
            JsonObject s = e.getAsJsonObject();
            LocalDateTime start = s.has("from") ? date(s.get("from").getAsString()) : null;
            LocalDateTime end = s.has("to") && !s.get("to").isJsonNull() ? date(s.get("to").getAsString()) : null;
            if (start == null || (to != null && start.isAfter(to)) || (from != null && end != null && end.isBefore(from))) continue;
            out.add(s);
        }
        return new Reply(200, out);
    }

    /** busyhistory?From=..&To=..: the fleet's busy level and metric with the hours that lie in the range. */
    private Reply busy(Map<String, String> q) {
        JsonElement rec = store.record("busyhistory");
        if (rec == null || !rec.isJsonObject()) return new Reply(404, message("no record for busyhistory"));
        JsonObject out = rec.getAsJsonObject().deepCopy();
        out.add("data", within(rec.getAsJsonObject().get("data"), "hour", date(q.get("From")), date(q.get("To"))));
        return new Reply(200, out);
    }

    /** vehiclegpstracks?From=..&To=..&BookingId=..: the vehicle's positions for that booking in the range. */
    private Reply tracks(Map<String, String> q) {
        JsonArray out = new JsonArray();
        String booking = q.getOrDefault("BookingId", "");
        for (JsonElement e : within(store.record("vehiclegpstracks"), "time", date(q.get("From")), date(q.get("To")))) {
            JsonElement b = e.getAsJsonObject().get("bookingId");
            if (b != null && booking.equals(b.getAsString())) out.add(e);
        }
        return new Reply(200, out);
    }

    /** The elements of list whose time (field) lies in from..to (either end may be open). */
    private static JsonArray within(JsonElement list, String field, LocalDateTime from, LocalDateTime to) {
        JsonArray out = new JsonArray();
        if (list != null && list.isJsonArray()) for (JsonElement e : list.getAsJsonArray()) {
            JsonElement d = e.getAsJsonObject().get(field);
            LocalDateTime t = d == null || d.isJsonNull() ? null : date(d.getAsString());
            if (t != null && (from == null || !t.isBefore(from)) && (to == null || !t.isAfter(to))) out.add(e);
        }
        return out;
    }

    /** jobpreview/<id>/reject: "true" when the booking was on the driver's preview list (and is taken off it). */
    private Reply rejectAssigned(long id) {
        JsonElement all = store.record("jobpreview");
        JsonElement b = element(all, Long.toString(id));
        if (b != null) {
            all.getAsJsonArray().remove(b);
            list("jobpreview/reject").add(new JsonPrimitive(id));
        }
        return new Reply(200, null, Boolean.toString(b != null).getBytes(StandardCharsets.UTF_8), "text/plain");
    }

    /**
     * sendDriverPaymentLinkText {paymentLink, phoneNumber}: a link this server gave out is texted to the
     * number (kept under sms/sent) and answered with no body; anything else is a bad request.
     */
    private Reply linkText(JsonObject body) {
        String link = body.has("paymentLink") ? body.get("paymentLink").getAsString() : "";
        String number = body.has("phoneNumber") ? body.get("phoneNumber").getAsString().trim() : "";
        JsonElement known = element(store.record("pay/links"), link.substring(link.lastIndexOf('/') + 1));
        if (known == null || number.isEmpty()) return new Reply(400, message(known == null ? "Unknown payment link" : "No phone number"));
        list("sms/sent").add(body);
        return new Reply(200, null);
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
