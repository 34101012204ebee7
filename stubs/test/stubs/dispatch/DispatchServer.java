/*
 * Stand-in for the dispatch servers the driver app talks to: the dispatch web API
 * (/api/driverapp/..., plain HTTP and HTTPS), the registration/update service
 * (service/DriverLogOnService.asmx, service/MdtUpdateService.asmx, service/MdtUpdateHandler.ashx on
 * https://registration.service.example), the CDN (https://cdn.vendor.example/...), the Clover cloud
 * (https://clover.cloud.example/connect/..., the settings' cloverAPIURL), the Google Maps web services
 * (https://maps.googleapis.com/maps/api/..., see GoogleMaps) and the UDP data channel.
 * Everything listens on loopback only. Answers are built from what the app sends and from the data folder
 * (test class path: dispatch/, source stubs/data/dispatch/).
 *
 * start() from a test or from the app-start runner; it returns the ports and sets the System properties
 * dispatch.web.port, dispatch.https.port, dispatch.udp.port (and dispatch.host, dispatch.tls.host) so the
 * Mono stand-in can hand the addresses to the app through onApiHostChanged.
 */
package stubs.dispatch;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class DispatchServer {

    /** The host names in the app's code that stand for the registration service, the CDN, Clover and Google Maps. */
    public static final String[] PLACEHOLDER_HOSTS = {
            "registration.service.example", "cdn.vendor.example", "cdn.incentives.example", "clover.cloud.example",
            "maps.googleapis.com"};

    /** Ports of a running server. tlsHost:443 is where the placeholder host names resolve to. */
    public static final class Ports {
        public final int web;
        public final int https;
        public final int udp;
        public final String tlsHost;

        Ports(int web, int https, int udp, String tlsHost) {
            this.web = web;
            this.https = https;
            this.udp = udp;
            this.tlsHost = tlsHost;
        }

        @Override
        public String toString() {
            return "web=" + web + " https=" + https + " udp=" + udp + " tls=" + tlsHost + ":443";
        }
    }

    private static DispatchServer running;

    private final Store store;
    private final HttpServer web;
    private final HttpsServer webTls;
    private final HttpsServer tls443;
    private final DataChannel udp;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "dispatch-stub");
        t.setDaemon(true);
        return t;
    });
    private final Ports ports;

    private DispatchServer(File dataDir) throws Exception {
        store = new Store(dataDir);
        InetAddress loopback = InetAddress.getByAddress("localhost", new byte[]{127, 0, 0, 1});
        SSLContext ssl = sslContext();

        WebApi webApi = new WebApi(store);
        web = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        web.createContext("/", webApi);
        web.setExecutor(executor);

        webTls = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        webTls.setHttpsConfigurator(new HttpsConfigurator(ssl));
        webTls.createContext("/", webApi);
        webTls.setExecutor(executor);

        udp = new DataChannel(store, loopback);

        // The registration service and the CDN are reached by host name on the default https port.
        tls443 = bind443(ssl);
        tls443.createContext("/service/", new Registration(store));
        tls443.createContext("/connect/", new Clover(store));
        tls443.createContext("/maps/api/", new GoogleMaps(store));
        tls443.createContext("/", new Cdn(store));
        tls443.setExecutor(executor);

        String tlsHost = tls443.getAddress().getAddress().getHostAddress();
        ports = new Ports(web.getAddress().getPort(), webTls.getAddress().getPort(), udp.port(), tlsHost);
        store.setPorts(ports);
        writeHostsFile(tlsHost);

        web.start();
        webTls.start();
        tls443.start();
        udp.start();
    }

    /**
     * Starts the stand-in (once per JVM; a second call returns the running one's ports) with the data
     * folder dispatch/ from the class path, or the folder named by -Ddispatch.data.dir.
     */
    public static synchronized Ports start() {
        if (running != null) return running.ports;
        try {
            running = new DispatchServer(dataDir());
        } catch (Exception e) {
            throw new IllegalStateException("dispatch stand-in failed to start: " + e, e);
        }
        Ports p = running.ports;
        System.setProperty("dispatch.host", "127.0.0.1");
        System.setProperty("dispatch.web.port", Integer.toString(p.web));
        System.setProperty("dispatch.https.port", Integer.toString(p.https));
        System.setProperty("dispatch.udp.port", Integer.toString(p.udp));
        System.setProperty("dispatch.tls.host", p.tlsHost);
        return p;
    }

    public static synchronized void stop() {
        if (running == null) return;
        running.web.stop(0);
        running.webTls.stop(0);
        running.tls443.stop(0);
        running.udp.close();
        running.executor.shutdownNow();
        running = null;
        System.clearProperty("dispatch.web.port");
        System.clearProperty("dispatch.https.port");
        System.clearProperty("dispatch.udp.port");
    }

    /** The data channel of the running server: what the app sent, and pushes of unasked messages. */
    public static DataChannel udp() {
        return require().udp;
    }

    /** What the running server knows and keeps (drivers, terminals, posted work filters, bids, ...). */
    public static Store store() {
        return require().store;
    }

    private static DispatchServer require() {
        if (running == null) throw new IllegalStateException("dispatch stand-in not started");
        return running;
    }

    private static File dataDir() throws URISyntaxException {
        String dir = System.getProperty("dispatch.data.dir");
        if (dir != null) return new File(dir);
        URL marker = DispatchServer.class.getClassLoader().getResource("dispatch/drivers.json");
        if (marker == null || !"file".equals(marker.getProtocol()))
            throw new IllegalStateException("dispatch/drivers.json is not on the class path (stubs/data)");
        return new File(marker.toURI()).getParentFile();
    }

    /**
     * 443 on 127.0.0.1, or on the next free 127.0.0.x when another run on this machine holds it; the hosts
     * file then names that address.
     */
    private static HttpsServer bind443(SSLContext ssl) throws IOException {
        IOException last = null;
        for (int i = 1; i < 64; i++) {
            InetAddress a = InetAddress.getByAddress(new byte[]{127, 0, 0, (byte) i});
            try {
                HttpsServer s = HttpsServer.create(new InetSocketAddress(a, 443), 0);
                s.setHttpsConfigurator(new HttpsConfigurator(ssl));
                return s;
            } catch (BindException e) {
                if (e.getMessage() != null && e.getMessage().contains("Permission denied"))
                    throw new IOException("port 443 needs root, or sysctl net.ipv4.ip_unprivileged_port_start=443", e);
                last = e;
            }
        }
        throw last;
    }

    /** Rewrites the file named by -Djdk.net.hosts.file (a build copy) so the placeholder hosts name tlsHost. */
    private static void writeHostsFile(String tlsHost) throws IOException {
        String path = System.getProperty("jdk.net.hosts.file");
        if (path == null) return;
        StringBuilder sb = new StringBuilder("# written by stubs.dispatch.DispatchServer\n127.0.0.1 localhost\n");
        for (String h : PLACEHOLDER_HOSTS) sb.append(tlsHost).append(' ').append(h).append('\n');
        Files.write(new File(path).toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Key and certificate from the throw-away keystore made at build time (-Ddispatch.keystore, else
     * javax.net.ssl.trustStore, which holds the same key entry).
     */
    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("dispatch.keystore", System.getProperty("javax.net.ssl.trustStore"));
        if (path == null) throw new IllegalStateException("no -Ddispatch.keystore (made by the build in target/dispatch-stub)");
        char[] pass = System.getProperty("dispatch.keystore.password", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(path)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, pass);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509", "SunJSSE");
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }
}
