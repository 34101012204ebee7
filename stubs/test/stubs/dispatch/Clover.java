/*
 * Stand-in for the Clover cloud (REST Pay Display, https://<settings cloverAPIURL>/connect/v1/...) and the
 * Clover card terminals behind it, part of the dispatch-server stand-in (see DispatchServer). A call needs
 * the bearer token the dispatch web API gave out (cloverauthorise) and a terminal (X-Clover-Device-Id) from
 * dispatch/clover/devices.json: its status, the card presented on it and the tip its customer picks. The
 * card's issuer declines unless a test sets the amount it approves up to (web record clover/limit/<device id>).
 * A payment is kept under the web record clover/payments and read back by its external id.
 */
package stubs.dispatch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

final class Clover implements HttpHandler {

    private final Store store;

    Clover(Store store) {
        this.store = store;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        store.log(new Store.Request(method, path, ex.getRequestURI().getRawQuery(), body));
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || !store.cloverToken(auth.substring(7).trim())) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Bearer");
                send(ex, 401, error("unauthorized", "Invalid access token", null));
                return;
            }
            JsonObject device = device(ex.getRequestHeaders().getFirst("X-Clover-Device-Id"));
            if (device == null) {
                send(ex, 404, error("device_not_found", "No such device", null));
                return;
            }
            String op = path.substring("/connect/v1/".length());
            JsonObject sent = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            if (method.equals("GET") && op.equals("device/status")) {
                send(ex, 200, status(device));
            } else if (method.equals("POST") && op.equals("device/print/text")) {
                list("clover/printed").add(sent);
                send(ex, 200, status(device));
            } else if (method.equals("POST") && op.equals("device/read-tip")) {
                JsonObject tip = new JsonObject();
                tip.addProperty("response", sent.get("baseAmount").getAsInt() * device.get("tipPercent").getAsInt() / 100);
                send(ex, 200, tip);
            } else if (method.equals("POST") && (op.equals("device/cancel") || op.equals("device/welcome") || op.equals("device/reset"))) {
                send(ex, 200, null);
            } else if (method.equals("POST") && op.equals("payments")) {
                pay(ex, device, sent, ex.getRequestHeaders().getFirst("Idempotency-Key"));
            } else if (method.equals("GET") && op.startsWith("payments/external/")) {
                JsonObject p = payment("externalPaymentId", op.substring("payments/external/".length()));
                send(ex, p == null ? 404 : 200, p == null ? error("not_found", "No such payment", null) : wrap(p));
            } else if (method.equals("POST") && op.startsWith("payments/") && op.endsWith("/receipt")) {
                JsonObject p = payment("id", op.substring("payments/".length(), op.length() - "/receipt".length()));
                JsonObject job = new JsonObject();
                job.addProperty("printJobId", UUID.randomUUID().toString());
                job.addProperty("printJobStatus", p == null ? "NOT_FOUND" : "DONE");
                if (p != null) list("clover/receipts").add(p.get("id"));
                send(ex, p == null ? 404 : 200, job);
            } else {
                send(ex, 404, error("not_found", "No such operation: " + method + " " + path, null));
            }
        } catch (RuntimeException e) {
            send(ex, 500, error("internal", e.toString(), null));
        }
    }

    /**
     * v1/payments {final, amount, tipAmount, externalPaymentId}: the terminal must be idle; the card on it
     * pays when its issuer approves the total (402 card_declined otherwise). A repeat with the same
     * Idempotency-Key answers the first.
     */
    private void pay(HttpExchange ex, JsonObject device, JsonObject sent, String key) throws IOException {
        JsonObject earlier = payment("idempotencyKey", key);
        String requestId = UUID.randomUUID().toString();
        if (earlier != null) {
            if ("SUCCESS".equals(earlier.get("result").getAsString())) send(ex, 200, wrap(earlier));
            else send(ex, 402, error("card_declined", "Transaction declined, please use a different card.", requestId));
            return;
        }
        if (!"IDLE".equals(device.get("status").getAsString())) {
            send(ex, 409, error("device_busy", "The device is busy", requestId));
            return;
        }
        JsonObject card = device.getAsJsonObject("card");
        int amount = sent.get("amount").getAsInt();
        int tip = sent.has("tipAmount") ? sent.get("tipAmount").getAsInt() : 0;
        JsonElement limit = store.record("clover/limit/" + device.get("id").getAsString());
        boolean paid = limit != null && amount + tip <= limit.getAsInt();

        JsonObject tx = new JsonObject();
        tx.addProperty("authCode", paid ? Integer.toString(100000 + (int) (Math.random() * 900000)) : null);
        tx.add("cardType", card.get("cardType"));
        tx.add("entryType", card.get("entryType"));
        tx.add("first6", card.get("first6"));
        tx.add("last4", card.get("last4"));
        tx.addProperty("referenceId", requestId.substring(0, 12));
        tx.addProperty("state", paid ? "CLOSED" : "DECLINED");
        tx.addProperty("type", "AUTH");
        JsonObject p = new JsonObject();
        p.addProperty("id", UUID.randomUUID().toString().replace("-", "").substring(0, 13).toUpperCase());
        p.addProperty("amount", amount);
        p.addProperty("tipAmount", tip);
        p.addProperty("taxAmount", 0);
        p.add("externalPaymentId", sent.get("externalPaymentId"));
        p.addProperty("result", paid ? "SUCCESS" : "FAIL");
        p.addProperty("createdTime", System.currentTimeMillis());
        p.addProperty("offline", false);
        p.add("cardTransaction", tx);
        p.addProperty("idempotencyKey", key);
        p.addProperty("deviceId", device.get("id").getAsString());
        list("clover/payments").add(p);
        if (paid) send(ex, 200, wrap(p));
        else send(ex, 402, error("card_declined", "Transaction declined, please use a different card.", requestId));
    }

    private JsonObject device(String id) {
        if (id == null) return null;
        try {
            for (JsonElement e : JsonParser.parseString(store.read("clover/devices.json")).getAsJsonArray())
                if (id.equals(e.getAsJsonObject().get("id").getAsString())) return e.getAsJsonObject();
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    private static JsonObject status(JsonObject device) {
        JsonObject o = new JsonObject();
        o.add("status", device.get("status"));
        return o;
    }

    private JsonObject payment(String field, String value) {
        if (value == null) return null;
        for (JsonElement e : list("clover/payments")) {
            JsonElement v = e.getAsJsonObject().get(field);
            if (v != null && !v.isJsonNull() && value.equals(v.getAsString())) return e.getAsJsonObject();
        }
        return null;
    }

    /** The payment as Clover answers it: without what only the stand-in keeps. */
    private static JsonObject wrap(JsonObject p) {
        JsonObject copy = p.deepCopy();
        copy.remove("idempotencyKey");
        copy.remove("deviceId");
        JsonObject o = new JsonObject();
        o.add("payment", copy);
        return o;
    }

    private JsonArray list(String path) {
        JsonElement rec = store.record(path);
        if (rec == null || !rec.isJsonArray()) {
            rec = new JsonArray();
            store.putRecord(path, rec);
        }
        return rec.getAsJsonArray();
    }

    private static JsonObject error(String code, String message, String requestId) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        o.addProperty("requestId", requestId);
        o.addProperty("type", "error");
        return o;
    }

    private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        Http.send(ex, status, "application/json", body == null ? "" : Store.GSON.toJson(body));
    }
}
