// Stand-in for com.gainsight.px.mobile.GainsightPX (Gainsight PX Android SDK, not served by Maven Central):
// the members the project calls. It keeps what it is given (events, log lines, the identified user and
// account) and sends nothing anywhere.
package com.gainsight.px.mobile;

import android.content.Context;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builder makes an instance, and setSingletonInstance must register it before with() is called,
 * which otherwise throws IllegalStateException; custom stores a copy of each event's properties,
 * and a repeated event name replaces the earlier copy.
 */
public class GainsightPX {
    public enum PXHost { US, EU, US2 }

    private static GainsightPX singleton;

    public final Context context;
    public final String apiKey;
    public final PXHost host;
    public final List<String> events = new ArrayList<>();
    public final Map<String, Map<String, Object>> eventProperties = new LinkedHashMap<>();
    public final List<String> logLines = new ArrayList<>();
    public User user;
    public Account account;

    private GainsightPX(Builder builder) {
        this.context = builder.context;
        this.apiKey = builder.apiKey;
        this.host = builder.host;
    }

    public static void setSingletonInstance(GainsightPX instance) {
        singleton = instance;
    }

    public static GainsightPX with() {
        if (singleton == null) throw new IllegalStateException("GainsightPX not set up");
        return singleton;
    }

    public GainsightPX custom(String event, Map<String, Object> properties) {
        events.add(event);
        eventProperties.put(event, new LinkedHashMap<>(properties));
        return this;
    }

    public void logger(String message) {
        logLines.add(message);
    }

    public GainsightPX identify(User user, Account account) {
        this.user = user;
        this.account = account;
        return this;
    }

    public static class Builder {
        private final Context context;
        private final String apiKey;
        private PXHost host = PXHost.US;

        public Builder(Context context, String apiKey) {
            this.context = context;
            this.apiKey = apiKey;
        }

        public Builder pxHost(PXHost host) {
            this.host = host;
            return this;
        }

        public GainsightPX build() {
            return new GainsightPX(this);
        }
    }
}
