/*
 * A single instance, created by init and registered with the application, keeps one inBackground
 * flag on the main thread. onActivityResumed cancels any pending background report and reports
 * foreground if the flag was set, while onActivityPaused schedules a delayed report. Listeners sit
 * in a copy-on-write list, so one can unregister during a callback without disturbing the loop.
 */
package com.ralvirex.driverapp.meter;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells whether the app is in the foreground (one of its activities resumed) or the background,
 * from the activity lifecycle callbacks of the application, and tells its listeners when that
 * changes. Pausing one activity to resume another is not a change: the move to the background is
 * reported only when no activity resumes within a short delay.
 */
public class BackgroundManager implements Application.ActivityLifecycleCallbacks {

    /**
     * Milliseconds the handler waits after a pause before reporting background; a resume within
     * that time cancels the report.
     */
    private static final long BACKGROUND_DELAY = 500;

    private static BackgroundManager instance;

    public interface Listener {
        void onBecameForeground(Activity activity);

        void onBecameBackground(Activity activity);
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Starts true, so the first resumed activity reports foreground.
     */
    private boolean inBackground = true;
    /**
     * The pending background report, or null when none is scheduled; at most one is queued at a
     * time.
     */
    private Runnable backgroundTransition;

    private BackgroundManager(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    /**
     * Only the first call creates and registers the instance; later calls return it and ignore
     * their argument, and get returns null before any call.
     */
    public static BackgroundManager init(Application application) {
        if (instance == null) {
            instance = new BackgroundManager(application);
        }
        return instance;
    }

    public static BackgroundManager get() {
        return instance;
    }

    public void registerListener(Listener listener) {
        // Adding the same listener twice keeps one entry, so it is called once per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(Listener listener) {
        listeners.remove(listener);
    }

    public boolean isInBackground() {
        return inBackground;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (backgroundTransition != null) {
            handler.removeCallbacks(backgroundTransition);
            backgroundTransition = null;
        }
        if (inBackground) {
            inBackground = false;
            for (Listener listener : listeners) {
                listener.onBecameForeground(activity);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (!inBackground && backgroundTransition == null) {
            // Reports the paused activity. For example, if A pauses at 0 ms and nothing resumes by
            // 500 ms, listeners get onBecameBackground(A).
            backgroundTransition = () -> {
                backgroundTransition = null;
                inBackground = true;
                for (Listener listener : listeners) {
                    listener.onBecameBackground(activity);
                }
            };
            handler.postDelayed(backgroundTransition, BACKGROUND_DELAY);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
