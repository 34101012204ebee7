/*
 * Stand-in for the Google Maps web services at https://maps.googleapis.com that GeoSubject and
 * DirectionSubject call, part of the dispatch-server stand-in (see DispatchServer, which maps the
 * host to its loopback port 443): /maps/api/place/autocomplete/json (input), /maps/api/geocode/json
 * (address, place_id or latlng) and /maps/api/directions/json (origin, destination, waypoints=via:...).
 * Answers are worked out from the addresses in dispatch/google/addresses.json; directions follow straight
 * lines between the points at town speed. A request without a key is denied, as Google denies it.
 */
package stubs.dispatch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class GoogleMaps implements HttpHandler {
    /** Town driving speed the directions' durations are worked out with, metres a second (30 km/h). */
    private static final double SPEED = 30 / 3.6;

    private final Store store;

    GoogleMaps(Store store) {
        this.store = store;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String raw = ex.getRequestURI().getRawQuery();
        store.log(new Store.Request(ex.getRequestMethod(), path, raw, ""));
        List<String[]> q = params(raw);
        JsonObject answer = new JsonObject();
        // Any non-empty key is accepted here, whereas Google also denies a key that is not valid
        // or not enabled for the API.
        if (param(q, "key") == null || param(q, "key").isEmpty()) {
            answer.addProperty("status", "REQUEST_DENIED");
            answer.addProperty("error_message", "You must use an API key to authenticate each request to Google Maps Platform APIs.");
            answer.add(path.contains("/autocomplete/") ? "predictions" : path.contains("/directions/") ? "routes" : "results", new JsonArray());
        } else if (path.equals("/maps/api/place/autocomplete/json")) {
            autocomplete(q, answer);
        } else if (path.equals("/maps/api/geocode/json")) {
            geocode(q, answer);
        } else if (path.equals("/maps/api/directions/json")) {
            directions(q, answer);
        } else {
            store.logMissing(ex.getRequestMethod() + " https://maps.googleapis.com" + path);
            Http.send(ex, 404, "text/plain", "not found: " + path);
            return;
        }
        Http.send(ex, 200, "application/json; charset=UTF-8", answer.toString());
    }

    /** Predictions: the addresses holding every word of the input (as a word's start), nearest first. */
    private void autocomplete(List<String[]> q, JsonObject answer) throws IOException {
        String input = param(q, "input");
        double[] near = point(param(q, "location"));
        JsonArray predictions = new JsonArray();
        if (input != null) {
            for (JsonObject a : matching(input, near)) {
                // Each prediction holds only description and place_id, while Google's predictions
                // also carry terms, types and structured_formatting.
                JsonObject p = new JsonObject();
                p.addProperty("description", a.get("address").getAsString());
                p.addProperty("place_id", a.get("place_id").getAsString());
                predictions.add(p);
            }
        }
        answer.addProperty("status", input == null ? "INVALID_REQUEST" : predictions.size() == 0 ? "ZERO_RESULTS" : "OK");
        answer.add("predictions", predictions);
    }

    /** Geocoding by address (matching addresses), by place_id (that place) or reverse by latlng (nearest first). */
    private void geocode(List<String[]> q, JsonObject answer) throws IOException {
        List<JsonObject> found = new ArrayList<>();
        String address = param(q, "address"), placeId = param(q, "place_id");
        double[] latLng = point(param(q, "latlng"));
        if (address != null) {
            found = matching(address, null);
        } else if (placeId != null) {
            for (JsonObject a : addresses()) if (a.get("place_id").getAsString().equals(placeId)) found.add(a);
            if (found.isEmpty()) {
                answer.addProperty("status", "INVALID_REQUEST");
                answer.addProperty("error_message", "Invalid request. Invalid 'place_id' parameter.");
                answer.add("results", new JsonArray());
                return;
            }
        } else if (latLng != null) {
            found = addresses();
            found.sort(Comparator.comparingDouble(a -> metres(latLng, at(a))));
        } else {
            answer.addProperty("status", "INVALID_REQUEST");
            answer.add("results", new JsonArray());
            return;
        }
        JsonArray results = new JsonArray();
        for (JsonObject a : found) {
            JsonObject location = new JsonObject();
            location.addProperty("lat", a.get("lat").getAsDouble());
            location.addProperty("lng", a.get("lng").getAsDouble());
            JsonObject geometry = new JsonObject();
            geometry.add("location", location);
            // Each result gives only formatted_address, place_id and geometry.location, unlike
            // Google's results, which also carry address_components and types.
            JsonObject r = new JsonObject();
            r.addProperty("formatted_address", a.get("address").getAsString());
            r.addProperty("place_id", a.get("place_id").getAsString());
            r.add("geometry", geometry);
            results.add(r);
        }
        answer.addProperty("status", results.size() == 0 ? "ZERO_RESULTS" : "OK");
        answer.add("results", results);
    }

    /** One route of one leg (via waypoints make no stopover) along straight lines through the points. */
    private void directions(List<String[]> q, JsonObject answer) {
        // Origin and destination must be "lat,lng" here, and a place name or address gives
        // INVALID_REQUEST, whereas Google geocodes such text.
        double[] origin = point(param(q, "origin")), destination = point(param(q, "destination"));
        if (origin == null || destination == null) {
            answer.addProperty("status", "INVALID_REQUEST");
            answer.add("routes", new JsonArray());
            return;
        }
        List<double[]> points = new ArrayList<>();
        points.add(origin);
        for (String[] p : q) {
            if (!p[0].equals("waypoints")) continue;
            for (String w : p[1].split("\\|")) points.add(point(w.startsWith("via:") ? w.substring(4) : w));
        }
        points.add(destination);
        double metres = 0;
        for (int i = 1; i < points.size(); i++) metres += metres(points.get(i - 1), points.get(i));
        long distance = Math.round(metres), duration = Math.round(metres / SPEED);
        // The leg carries only distance and duration, and the route only legs and
        // overview_polyline, while Google's also give steps, start and end addresses and
        // locations, bounds and a summary.
        JsonObject leg = new JsonObject();
        leg.add("distance", value(distance, String.format(Locale.ENGLISH, "%.1f km", distance / 1000.0)));
        // The duration text always ends in "mins", even for one minute, where Google writes "1
        // min".
        leg.add("duration", value(duration, Math.max(1, Math.round(duration / 60.0)) + " mins"));
        JsonObject polyline = new JsonObject();
        polyline.addProperty("points", encode(points));
        JsonObject route = new JsonObject();
        route.add("overview_polyline", polyline);
        JsonArray legs = new JsonArray();
        legs.add(leg);
        route.add("legs", legs);
        JsonArray routes = new JsonArray();
        routes.add(route);
        answer.addProperty("status", "OK");
        answer.add("routes", routes);
    }

    private static JsonObject value(long value, String text) {
        JsonObject v = new JsonObject();
        v.addProperty("value", value);
        v.addProperty("text", text);
        return v;
    }

    private List<JsonObject> addresses() throws IOException {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(store.read("google/addresses.json")).getAsJsonArray()) list.add(e.getAsJsonObject());
        return list;
    }

    /** Addresses in which each word of text starts a word, nearest to near first when it is given. */
    private List<JsonObject> matching(String text, double[] near) throws IOException {
        List<JsonObject> found = new ArrayList<>();
        String[] words = text.toLowerCase(Locale.ROOT).trim().split("[\\s,]+");
        for (JsonObject a : addresses()) {
            String address = " " + a.get("address").getAsString().toLowerCase(Locale.ROOT).replace(",", " ");
            boolean all = true;
            for (String w : words) all &= !w.isEmpty() && address.contains(" " + w);
            if (all) found.add(a);
        }
        if (near != null) found.sort(Comparator.comparingDouble(a -> metres(near, at(a))));
        return found;
    }

    private static double[] at(JsonObject a) {
        return new double[]{a.get("lat").getAsDouble(), a.get("lng").getAsDouble()};
    }

    /** "lat,lng" as two numbers; null when absent or not two numbers. */
    private static double[] point(String s) {
        if (s == null) return null;
        String[] p = s.split(",");
        try {
            return p.length == 2 ? new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Great-circle distance in metres. */
    private static double metres(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** Google's encoded polyline format (1e5 precision, zig-zag, 5-bit chunks plus 63). */
    private static String encode(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            chunk(lat - lastLat, sb);
            chunk(lng - lastLng, sb);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void chunk(long delta, StringBuilder sb) {
        long v = delta < 0 ? ~(delta << 1) : delta << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    /** The query's name/value pairs in order, decoded (a repeated name appears once for each value). */
    private static List<String[]> params(String raw) {
        List<String[]> list = new ArrayList<>();
        if (raw == null) return list;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            list.add(new String[]{pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8)});
        }
        return list;
    }

    private static String param(List<String[]> q, String name) {
        for (String[] p : q) if (p[0].equals(name)) return p[1];
        return null;
    }
}
