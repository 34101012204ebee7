/*
 * Stand-in for the dispatch servers' database (part of the dispatch-server stand-in, see DispatchServer):
 * the fleet in dispatch/drivers.json, the web API's records in dispatch/web/**.json, the CDN files in
 * dispatch/cdn/, the Clover terminals in dispatch/clover/, and what the app activated, posted and sent while
 * the stand-in runs.
 */
package stubs.dispatch;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Store {

    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /** One request the app made, as received. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final String body;

        Request(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query);
        }
    }

    private final File dataDir;
    private final JsonObject system;
    private final JsonArray drivers;
    /** terminal unique id (aMdtUniqueId) -> driver record */
    private final Map<String, JsonObject> terminals = new ConcurrentHashMap<>();
    /** web API session token -> driver record */
    private final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();
    /** web API records, keyed by the lower-case path under /api/driverapp/ */
    private final Map<String, JsonElement> web = new ConcurrentHashMap<>();
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private DispatchServer.Ports ports;
    private volatile boolean busy;

    Store(File dataDir) throws IOException {
        this.dataDir = dataDir;
        JsonObject fleet = JsonParser.parseString(read("drivers.json")).getAsJsonObject();
        system = fleet.getAsJsonObject("system");
        drivers = fleet.getAsJsonArray("drivers");
        File webDir = new File(dataDir, "web");
        loadWeb(webDir, "");
    }

    private void loadWeb(File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) {
                loadWeb(f, prefix + f.getName() + "/");
            } else if (f.getName().endsWith(".json")) {
                String key = (prefix + f.getName().substring(0, f.getName().length() - 5)).toLowerCase(Locale.ROOT);
                web.put(key, JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
            }
        }
    }

    String read(String relative) throws IOException {
        return new String(Files.readAllBytes(file(relative).toPath()), StandardCharsets.UTF_8);
    }

    File file(String relative) {
        return new File(dataDir, relative);
    }

    void setPorts(DispatchServer.Ports ports) {
        this.ports = ports;
    }

    public DispatchServer.Ports ports() {
        return ports;
    }

    /** Whether the last status the data channel sent the vehicle was busy. */
    public boolean busy() {
        return busy;
    }

    void setBusy(boolean busy) {
        this.busy = busy;
    }

    public JsonObject system() {
        return system;
    }

    int systemId() {
        return system.get("systemId").getAsInt();
    }

    // ---- fleet ----

    JsonObject driverByUsername(String username) {
        for (JsonElement e : drivers) {
            JsonObject d = e.getAsJsonObject();
            if (d.get("username").getAsString().equalsIgnoreCase(username)) return d;
        }
        return null;
    }

    JsonObject driverByActivationCode(String code) {
        for (JsonElement e : drivers) {
            JsonObject d = e.getAsJsonObject();
            if (d.has("activationCode") && d.get("activationCode").getAsString().equalsIgnoreCase(code)) return d;
        }
        return null;
    }

    public JsonObject driverByMdtId(int mdtId) {
        for (JsonElement e : drivers) {
            JsonObject d = e.getAsJsonObject();
            if (d.get("mdtId").getAsInt() == mdtId) return d;
        }
        return null;
    }

    // ---- terminals (devices activated by the registration service) ----

    public JsonObject driverForTerminal(String terminalUniqueId) {
        return terminalUniqueId == null ? null : terminals.get(terminalUniqueId);
    }

    String terminalOf(JsonObject driver) {
        for (Map.Entry<String, JsonObject> e : terminals.entrySet())
            if (e.getValue() == driver) return e.getKey();
        return null;
    }

    void activate(String terminalUniqueId, JsonObject driver) {
        String old = terminalOf(driver);
        if (old != null) terminals.remove(old);
        terminals.put(terminalUniqueId, driver);
    }

    /** Terminal unique ids activated so far (the UDP activation request carries one of them). */
    public List<String> terminalIds() {
        return new ArrayList<>(terminals.keySet());
    }

    // ---- web API sessions ----

    String openSession(JsonObject driver) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, driver);
        return token;
    }

    JsonObject session(String token) {
        return token == null ? null : sessions.get(token);
    }

    void closeSession(String token) {
        if (token != null) sessions.remove(token);
    }

    // ---- Clover cloud tokens (given out by the web API's cloverauthorise) ----

    private final java.util.Set<String> cloverTokens = ConcurrentHashMap.newKeySet();

    String newCloverToken() {
        String token = UUID.randomUUID().toString();
        cloverTokens.add(token);
        return token;
    }

    boolean cloverToken(String token) {
        return cloverTokens.contains(token);
    }

    // ---- web API records ----

    /** The record kept under a path (lower-case, under /api/driverapp/), or null. */
    public JsonElement record(String path) {
        return web.get(path.toLowerCase(Locale.ROOT));
    }

    public void putRecord(String path, JsonElement value) {
        web.put(path.toLowerCase(Locale.ROOT), value);
    }

    void log(Request r) {
        requests.add(r);
    }

    private final List<String> missing = Collections.synchronizedList(new ArrayList<>());

    void logMissing(String what) {
        missing.add(what);
    }

    /** Requests answered 404 because the data folder has nothing for them ("GET path"), oldest first. */
    public List<String> missing() {
        synchronized (missing) {
            return new ArrayList<>(missing);
        }
    }

    /** Every web, registration and CDN request received, oldest first. */
    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }
}
