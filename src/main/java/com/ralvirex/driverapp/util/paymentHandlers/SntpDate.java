/*
 * Derives a current time from a stored base plus SystemClock.elapsedRealtime(), and reports
 * whether the device wall clock has shifted against the boot time recorded at construction.
 */
package com.ralvirex.driverapp.util.paymentHandlers;

import android.os.SystemClock;

import java.io.Serializable;

public class SntpDate implements Serializable {

    private static final long serialVersionUID = -1183953195975057442L;
    private final long systemStartTime;
    private final long sntpStartTime;

    public SntpDate(long sntpStartTime, long systemStartTime) {
        this.sntpStartTime = sntpStartTime;
        this.systemStartTime = systemStartTime;
    }

    /**
     * Adds uptime to the base, so the result is a current time only if sntpStartTime was taken as
     * the reference time minus uptime.
     */
    public long getSntpNow() {
        return sntpStartTime + SystemClock.elapsedRealtime();
    }

    public boolean isValid() {
        long now = System.currentTimeMillis();
        long systemUptime = SystemClock.elapsedRealtime();

        // Wall time minus uptime gives the boot time; a manual clock change moves it.
        long sntpNotRoughSystemStartTime = now - systemUptime;

        //more or less than 15sec change of system time
        return Math.abs(systemStartTime - sntpNotRoughSystemStartTime) < 15000;
    }
}
