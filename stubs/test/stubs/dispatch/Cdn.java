/*
 * Stand-in for the vendor CDN at https://cdn.vendor.example (and cdn.incentives.example), part of the
 * dispatch-server stand-in (see DispatchServer): GET /<folder>/<file> serves dispatch/cdn/<folder>/<file>,
 * honouring the "Range: bytes=N-" header AzureConnection sends to resume a download.
 */
package stubs.dispatch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

final class Cdn implements HttpHandler {
    private final Store store;

    Cdn(Store store) {
        this.store = store;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        store.log(new Store.Request(ex.getRequestMethod(), path, ex.getRequestURI().getRawQuery(), ""));
        File root = store.file("cdn");
        File f = new File(root, path);
        if (!"GET".equals(ex.getRequestMethod()) || path.contains("..") || !f.isFile()) {
            store.logMissing(ex.getRequestMethod() + " https://" + ex.getRequestHeaders().getFirst("Host") + path);
            Http.send(ex, 404, "text/plain", "not found: " + path);
            return;
        }
        byte[] all = Files.readAllBytes(f.toPath());
        String range = ex.getRequestHeaders().getFirst("Range");
        long from = 0;
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            from = Long.parseLong(range.substring(6, range.length() - 1));
        }
        String type = path.endsWith(".json") ? "application/json" : "application/octet-stream";
        if (from <= 0) {
            Http.send(ex, 200, type, all);
        } else if (from >= all.length) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + all.length);
            Http.send(ex, 416, null, new byte[0]);
        } else {
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (all.length - 1) + "/" + all.length);
            Http.send(ex, 206, type, Arrays.copyOfRange(all, (int) from, all.length));
        }
    }
}
