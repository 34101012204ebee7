// Stand-in for com.bugsee.library.Bugsee (Bugsee SDK). The served bugsee-android 1.12.3 has no
// addNetworkLoggingToKtorHttpClient (nor LaunchOptions/launch(.., LaunchOptions)); this class replaces the
// SDK's entry point with the members the project calls. It records what
// it is given (attributes, events, log lines, exceptions) and sends nothing anywhere.
package com.bugsee.library;

import android.app.Application;
import android.util.Log;
import com.bugsee.library.data.BugseeAppearance;
import com.bugsee.library.events.BugseeLogLevel;
import io.ktor.client.HttpClient;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import okhttp3.OkHttpClient;

public final class Bugsee {
    private static final String TAG = "Bugsee";
    private static final BugseeAppearance appearance = new BugseeAppearance();
    public static final Map<String, Object> attributes = new HashMap<>();
    public static final List<String> events = new ArrayList<>();
    public static boolean launched;

    private Bugsee() {}

    public static void launch(Application application, String appToken) { launched = true; }

    public static void launch(Application application, String appToken, HashMap<String, Object> options) { launched = true; }

    public static LaunchOptions launchOptions;

    public static void launch(Application application, String appToken, LaunchOptions options) { launched = true; launchOptions = options; }

    public static BugseeAppearance getAppearance() { return appearance; }

    public static OkHttpClient.Builder addNetworkLoggingToOkHttpBuilder(OkHttpClient.Builder builder) { return builder; }

    public static void addNetworkLoggingToKtorHttpClient(HttpClient client) {}

    public static void log(String message) { Log.d(TAG, message); }

    public static void log(String message, BugseeLogLevel level) { Log.d(TAG, message); }

    public static void event(String name) { events.add(name); }

    public static void event(String name, HashMap<String, Object> parameters) { events.add(name); }

    public static void logException(Throwable throwable) { Log.w(TAG, throwable); }

    public static void setAttribute(String key, Object value) { attributes.put(key, value); }

    public static void clearAllAttributes() { attributes.clear(); }
}
