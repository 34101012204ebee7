package com.ralvirex.driverapp.util;

import android.util.Log;

import com.bugsee.library.Bugsee;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

/**
 * Builds shared OkHttpClients with a short or long timeout.
 * <p>
 * All clients use the same in-memory cookie jar.
 */

public class HttpClientBuilder {

    /**
     * Seconds, applied alike to connect, write and read timeouts.
     */
    private static final long TIMEOUT_SHORT = 10;
    private static final long TIMEOUT_LONG = 30;
    /**
     * Shared by both clients, so a cookie set through one is sent by the other.
     */
    private static final MemoryCookieJar memoryCookieJar = new MemoryCookieJar();
    private static OkHttpClient clientShortTimer;
    private static OkHttpClient clientLongTimer;

    /**
     * Retrieves a client with the timeout already set for API calls and requests.
     * With Short timeout the client is returned from the static reference to the
     * client in clientShortTimer value. first time called, it builds using the
     * method buildClient(long)
     *
     * @param timeout use this the connection timeout.
     * @return non null instance of OkHttpClient
     */
    public static OkHttpClient getClient(TIMEOUT timeout) {
        // Each kind is built on first request and then reused, so all callers of one kind share a
        // connection pool.
        switch (timeout) {
            case SHORT:
                if (clientShortTimer == null) {
                    clientShortTimer = buildClient(TIMEOUT_SHORT);
                }
                return clientShortTimer;
            case LONG:
                if (clientLongTimer == null) {
                    clientLongTimer = buildClient(TIMEOUT_LONG);
                }
                return clientLongTimer;
            default:
                return clientShortTimer;
        }
    }

    public enum TIMEOUT {
        SHORT,
        LONG
    }

    private static OkHttpClient buildClient(long timeout) {

        // OkHttp only uses a spec that matches the URL scheme, so CLEARTEXT is what lets plain
        // http URLs connect.
        final OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT))
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .cookieJar(memoryCookieJar);

        // Bugsee adds its network logging to the builder, so this goes after every other setting.
        return Bugsee.addNetworkLoggingToOkHttpBuilder(builder).build();
    }

    private static void logOkHttp(String s) {
        Log.d("okHttp", s);
    }
}
