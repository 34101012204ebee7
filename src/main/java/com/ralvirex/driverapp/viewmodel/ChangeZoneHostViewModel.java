/*
 * Runs a screen that pages through zones whose boundary points differ between the old zones cache
 * and the current one held in DataStore. On create it starts a two-minute timer that, when it
 * fires, shows a skipping notice and starts a five-second timer that signals the screen to exit.
 * Undo cancels that exit and restarts the two-minute wait, and close exits at once. Forward and
 * back clicks publish the new page index and which arrows are enabled. On destroy it deletes the
 * old zones cache and cancels both timers.
 */
package com.ralvirex.driverapp.viewmodel;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ViewModel;

import com.ralvirex.driverapp.services.WebAPIConnection;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.util.ZonesCache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class ChangeZoneHostViewModel extends ViewModel implements LifecycleObserver {
    /**
     * One zone's name with its boundary points before and after the change; it is Serializable so
     * it can travel in a Bundle, where ChangeZoneViewModel reads it back with getSerializable.
     */
    public static class ZoneChanged implements Serializable {
        public String name;
        public ArrayList<WebAPIConnection.Point> oldItems;
        public ArrayList<WebAPIConnection.Point> newItems;
    }

    private static final long twoMinutes = TimeUnit.MINUTES.toMillis(2);
    private static final long fiveSeconds = TimeUnit.SECONDS.toMillis(5);

    public MutableLiveData<Boolean> showSkippingLiveData = new MutableLiveData<>();
    /**
     * Carries no data: each posted null is only a signal to leave the screen.
     */
    public MutableLiveData<Void> exitScreenLiveData = new MutableLiveData<>();
    public MutableLiveData<List<ZoneChanged>> changedZonesLiveData = new MutableLiveData<>();
    public MutableLiveData<Integer> currentZoneIndexLiveData = new MutableLiveData<>();

    public MutableLiveData<Boolean> canGoForwardsLiveData = new MutableLiveData<>();
    public MutableLiveData<Boolean> canGoBackwardsLiveData = new MutableLiveData<>();

    private Timer exitScreenTimer;
    /**
     * The two-minute skip timer; destroy and close set it to null after cancelling it.
     */
    private Timer timer;

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        startSkipTimer();
        setUpData();
    }

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        DataStore.deleteOldZonesCache();

        if (exitScreenTimer != null) {
            exitScreenTimer.cancel();
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void setUpData() {
        ZonesCache oldZoneCache = DataStore.getOldZoneCache();
        WebAPIConnection.Zones newZoneCache = DataStore.getFromZonesCache();

        // If either cache is missing there is nothing to compare, so the screen is asked to exit
        // straight away.
        if (oldZoneCache == null || newZoneCache == null) {
            exitScreenLiveData.postValue(null);
            return;
        }

        List<ZoneChanged> changedZones = oldZoneCache.getZoneDif(newZoneCache);

        // No changed zones also means there is nothing to show, so the screen exits.
        if (changedZones.size() == 0) {
            exitScreenLiveData.postValue(null);
            return;
        }

        changedZonesLiveData.setValue(changedZones);

        canGoBackwardsLiveData.setValue(false);
        // The first page is shown first, so forward is enabled only when there is more than one
        // zone; with 3 zones it is true, with 1 it is false.
        canGoForwardsLiveData.setValue(changedZones.size() == 1 ? false : true);
    }

    private void startSkipTimer() {
        timer = new Timer();
        // TimerTask runs on the Timer's own background thread, which is why postValue is used here
        // rather than setValue.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                showSkippingLiveData.postValue(true);
                setupExitScreenTimer();
            }
        }, twoMinutes);
    }

    private void setupExitScreenTimer() {
        exitScreenTimer = new Timer();
        exitScreenTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                exitScreenLiveData.postValue(null);
            }
        }, fiveSeconds);
    }

    /**
     * setValue must run on the main thread, so this is expected to be called from UI code.
     */
    public void onUndoClicked() {
        exitScreenTimer.cancel();

        if (timer != null) {
            timer.cancel();
        }
        startSkipTimer();
        showSkippingLiveData.setValue(false);
    }

    public void onCloseClicked() {
        if (exitScreenTimer != null) {
            exitScreenTimer.cancel();
        }
        timer.cancel();
        timer = null;

        exitScreenLiveData.setValue(null);
    }

    /**
     * For example, with position 1 and maxPosition 2 the new index is 2, which is published, and
     * the forward arrow is disabled because 2 equals maxPosition.
     */
    public void onForwardsClicked(int position, int maxPosition) {
        position++;

        if (position > (maxPosition + 1)) {
            return;
        }

        currentZoneIndexLiveData.postValue(position);
        setControlVisibility(position, maxPosition);
    }

    /**
     * On the first page the decrement gives -1, so nothing is published.
     */
    public void onBackwardsClicked(int position, int maxPosition) {
        position--;

        if (position < 0) {
            return;
        }

        currentZoneIndexLiveData.postValue(position);
        setControlVisibility(position, maxPosition);
    }

    /**
     * For example, position 0 with maxPosition 2 disables back and enables forward.
     */
    private void setControlVisibility(int position, int maxPosition) {
        canGoBackwardsLiveData.setValue(position != 0);
        canGoForwardsLiveData.setValue(position != maxPosition);
    }
}
