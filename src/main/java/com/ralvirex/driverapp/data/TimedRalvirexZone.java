package com.ralvirex.driverapp.data;

import com.ralvirex.driverservice.RalvirexZone;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Objects;

/**
 * A zone as the zone list shows it: the service's zone counts per broadcast page, when its
 * bookings last went up, and whether the list puts it first.
 */
public class TimedRalvirexZone {
    private RalvirexZone zone;
    private Calendar lastBidUpdated;
    private boolean isPriority;

    public RalvirexZone getZone() {
        return zone;
    }

    public void setZone(RalvirexZone zone) {
        this.zone = zone;
    }

    public Calendar getLastBidUpdated() {
        return lastBidUpdated;
    }

    public void setLastBidUpdated(Calendar lastBidUpdated) {
        this.lastBidUpdated = lastBidUpdated;
    }

    public boolean isPriority() {
        return isPriority;
    }

    public void setPriority(boolean priority) {
        isPriority = priority;
    }

    /** The vehicle count of every broadcast page. */
    public byte[] getAllVehicles() {
        return zone.Vehicles != null ? zone.Vehicles : new byte[0];
    }

    public byte getBookings(int page) {
        return countOn(zone.Bookings, page);
    }

    public byte getAdvancedBookings1(int page) {
        return countOn(zone.AdvancedBookings1, page);
    }

    public byte getAdvancedBookings2(int page) {
        return countOn(zone.AdvancedBookings2, page);
    }

    public byte getVehicles(int page) {
        return countOn(zone.Vehicles, page);
    }

    /** A page the service did not send counts as 0. */
    private static byte countOn(byte[] counts, int page) {
        return counts != null && page >= 0 && page < counts.length ? counts[page] : 0;
    }

    /**
     * Equal when the zone data is the same: id, name and every count. The time stamp and priority
     * are not part of it.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TimedRalvirexZone)) return false;
        RalvirexZone a = zone;
        RalvirexZone b = ((TimedRalvirexZone) other).zone;
        return a.ZoneId == b.ZoneId && Objects.equals(a.Name, b.Name) &&
                Arrays.equals(a.Bookings, b.Bookings) && Arrays.equals(a.Vehicles, b.Vehicles) &&
                Arrays.equals(a.AdvancedBookings1, b.AdvancedBookings1) &&
                Arrays.equals(a.AdvancedBookings2, b.AdvancedBookings2);
    }

    @Override
    public int hashCode() {
        return zone.ZoneId;
    }
}
