/*
 * Stand-in for the registration/update service at https://registration.service.example (part of the
 * dispatch-server stand-in, see DispatchServer): service/DriverLogOnService.asmx/{LogOn,ChangePassword},
 * service/MdtUpdateService.asmx/{ActivateCloudMobile,GetEndPoints,UpdateQuery3} (form posts answered with
 * the ASMX XML the app's businesslogic/auth/models read) and service/MdtUpdateHandler.ashx (program
 * download). Accounts and activation codes come from dispatch/drivers.json; activations are kept.
 */
package stubs.dispatch;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Registration implements HttpHandler {

    static final String NS_RESULT = "http://ralvirex.com/update/";
    static final String NS_ENDPOINTS = "http://company.example/update/";
    static final String NS_ERROR = "http://vendor.example/update/";

    private final Store store;

    Registration(Store store) {
        this.store = store;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            store.log(new Store.Request(ex.getRequestMethod(), path, ex.getRequestURI().getRawQuery(), body));
            String op = path.substring(path.lastIndexOf('/') + 1);
            if (path.endsWith("MdtUpdateHandler.ashx")) {
                download(ex, form(ex.getRequestURI().getRawQuery()));
                return;
            }
            Map<String, String> f = form(body);
            String xml;
            switch (op) {
                case "LogOn": xml = logOn(f); break;
                case "ActivateCloudMobile": xml = activate(f); break;
                case "GetEndPoints": xml = endPoints(f); break;
                case "UpdateQuery3": xml = updateQuery(f); break;
                case "ChangePassword": xml = changePassword(f); break;
                default:
                    Http.send(ex, 404, "text/plain", "no such operation: " + op);
                    return;
            }
            Http.send(ex, 200, "text/xml; charset=utf-8", xml);
        } catch (RuntimeException e) {
            Http.send(ex, 500, "text/plain", e.toString());
        }
    }

    // ---- operations ----

    private String logOn(Map<String, String> f) {
        String terminal = f.get("aMdtUniqueId");
        JsonObject d = store.driverByUsername(f.getOrDefault("aUsername", ""));
        String status;
        if (d == null || !d.get("password").getAsString().equals(f.get("aPassword"))) {
            status = "InvalidCredentials";
        } else if (d.has("inactive") && d.get("inactive").getAsBoolean()) {
            status = "Inactive";
        } else if (store.driverForTerminal(terminal) == d) {
            status = "Success";
        } else if (!Boolean.parseBoolean(f.get("aActivate")) && !Boolean.parseBoolean(f.get("aReplaceMdt"))) {
            // Signing in on another terminal is confirmed by the driver (aReplaceMdt), or asked for (aActivate).
            status = "WrongTerminal";
        } else if (store.terminalOf(d) != null && !Boolean.parseBoolean(f.get("aReplaceMdt"))) {
            status = "LimitReached";
        } else {
            store.activate(terminal, d);
            status = "Success";
        }
        return logOnResult("Success".equals(status) ? d : null, status);
    }

    private String activate(Map<String, String> f) {
        String terminal = f.get("aMdtUniqueId");
        JsonObject d = store.driverByActivationCode(f.getOrDefault("aActivationCode", ""));
        String status;
        if (d == null) {
            status = "UnknownCode";
        } else {
            String current = store.terminalOf(d);
            if (current != null && !current.equals(terminal) && !Boolean.parseBoolean(f.get("aReplaceExisting"))) {
                status = "CodeInUse";
            } else {
                store.activate(terminal, d);
                status = "Success";
            }
        }
        return logOnResult("Success".equals(status) ? d : null, status);
    }

    private String updateQuery(Map<String, String> f) {
        JsonObject d = store.driverForTerminal(f.get("aMdtUniqueId"));
        return logOnResult(d, d == null ? "Failed" : "Success");
    }

    private String changePassword(Map<String, String> f) {
        JsonObject d = store.driverByUsername(f.getOrDefault("aUsername", ""));
        String status;
        String next = f.getOrDefault("aNewPassword", "");
        int min = store.system().has("minimumPasswordLength") ? store.system().get("minimumPasswordLength").getAsInt() : 1;
        if (d == null || !d.get("password").getAsString().equals(f.get("aOldPassword"))) {
            status = "InvalidCredentials";
        } else if (store.driverForTerminal(f.get("aMdtUniqueId")) != d) {
            status = "WrongTerminal";
        } else if (next.equals(f.get("aOldPassword"))) {
            status = "PasswordInUse";
        } else if (next.length() < min) {
            status = "BadPassword";
        } else {
            d.addProperty("password", next);
            d.addProperty("mustChangePassword", false);
            status = "Success";
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<DriverLogOnError xmlns=\"" + NS_ERROR + "\">" + status + "</DriverLogOnError>";
    }

    private String endPoints(Map<String, String> f) {
        JsonObject d = store.driverForTerminal(f.get("aMdtUniqueId"));
        DispatchServer.Ports p = store.ports();
        boolean https = useHttps();
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        sb.append("<MdtEndPoints xmlns=\"").append(NS_ENDPOINTS).append("\">");
        sb.append("<Status>").append(d == null ? "MdtNotFound" : "Success").append("</Status>");
        sb.append("<DataChannelEndPoints>");
        if (d != null) endPoint(sb, p.udp);
        sb.append("</DataChannelEndPoints><WebApiEndPoints>");
        if (d != null) endPoint(sb, https ? p.https : p.web);
        sb.append("</WebApiEndPoints>");
        sb.append("<UseHttps>").append(https).append("</UseHttps>");
        sb.append("<TcpSystemComms>false</TcpSystemComms>");
        return sb.append("</MdtEndPoints>").toString();
    }

    private static void endPoint(StringBuilder sb, int port) {
        sb.append("<MdtEndPoint xmlns=\"").append(NS_RESULT).append("\"><Host>127.0.0.1</Host><Port>")
                .append(port).append("</Port></MdtEndPoint>");
    }

    private void download(HttpExchange ex, Map<String, String> q) throws IOException {
        JsonObject s = store.system();
        String program = s.get("programId").getAsString();
        String version = s.get("programVersion").getAsString();
        if (!program.equals(q.get("program")) || !version.equals(q.get("version"))) {
            Http.send(ex, 404, "text/plain", "no program " + q.get("program") + " version " + q.get("version"));
            return;
        }
        // The program is the zip of the files in dispatch/reg/program/.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            File[] files = store.file("reg/program").listFiles();
            if (files != null) for (File file : files) {
                if (!file.isFile()) continue;
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=program_" + program + "_" + version + ".zip");
        ex.getResponseHeaders().set("Content-Type", "application/zip");
        byte[] b = bytes.toByteArray();
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    // ---- XML ----

    private boolean useHttps() {
        return store.system().has("useHttps") && store.system().get("useHttps").getAsBoolean();
    }

    /** DriverLogOnResult for driver d (null: only the status and program details). */
    private String logOnResult(JsonObject d, String status) {
        JsonObject s = store.system();
        DispatchServer.Ports p = store.ports();
        boolean https = useHttps();
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        // The app's DriverLogOnResult names no namespace for itself (its reader wants the root in none) and
        // puts every field in the update namespace.
        sb.append("<DriverLogOnResult xmlns:u=\"").append(NS_RESULT).append("\">");
        el(sb, "ProgramId", s.get("programId").getAsString());
        el(sb, "ProgramVersion", s.get("programVersion").getAsString());
        el(sb, "SoftwareVersion", s.get("softwareVersion").getAsString());
        el(sb, "MdtId", d == null ? "0" : d.get("mdtId").getAsString());
        el(sb, "SysId", d == null ? "0" : s.get("systemId").getAsString());
        el(sb, "WebApiHost", d == null ? "" : "127.0.0.1");
        el(sb, "WebApiPort", d == null ? "0" : Integer.toString(https ? p.https : p.web));
        el(sb, "UseHttps", Boolean.toString(https));
        el(sb, "Country", s.get("country").getAsString());
        el(sb, "CSL", s.get("commsSecurityLevel").getAsString());
        el(sb, "Logging", "0");
        el(sb, "MinimumSoftwareVersion", s.get("minimumSoftwareVersion").getAsString());
        el(sb, "StoreSoftwareVersion", s.get("storeSoftwareVersion").getAsString());
        el(sb, "Status", status);
        el(sb, "AccountID", d == null ? "" : d.get("accountID").getAsString());
        boolean mustChange = d != null && d.has("mustChangePassword") && d.get("mustChangePassword").getAsBoolean();
        el(sb, "Flags", mustChange ? "1" : "0");
        return sb.append("</DriverLogOnResult>").toString();
    }

    private static void el(StringBuilder sb, String name, String value) {
        sb.append("<u:").append(name).append('>').append(escape(value)).append("</u:").append(name).append('>');
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static Map<String, String> form(String body) {
        Map<String, String> m = new HashMap<>();
        if (body == null || body.isEmpty()) return m;
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }
}
