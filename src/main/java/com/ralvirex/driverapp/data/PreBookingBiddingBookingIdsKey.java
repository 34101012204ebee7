package com.ralvirex.driverapp.data;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * The filter a prebooking id list was fetched with (pickup and drop-off zones, pickup time
 * window); the lists fetched are kept under it. Null parts mean no filter on them.
 */
public class PreBookingBiddingBookingIdsKey implements Serializable {
    public Short[] pickupZones;
    public Short[] dropOffZones;
    public String from;
    public String to;

    public PreBookingBiddingBookingIdsKey() {
    }

    public PreBookingBiddingBookingIdsKey(Short[] pickupZones, Short[] dropOffZones, String from, String to) {
        this.pickupZones = pickupZones;
        this.dropOffZones = dropOffZones;
        this.from = from;
        this.to = to;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PreBookingBiddingBookingIdsKey)) return false;
        PreBookingBiddingBookingIdsKey key = (PreBookingBiddingBookingIdsKey) other;
        return Arrays.equals(pickupZones, key.pickupZones) &&
                Arrays.equals(dropOffZones, key.dropOffZones) &&
                Objects.equals(from, key.from) && Objects.equals(to, key.to);
    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(pickupZones);
        result = 31 * result + Arrays.hashCode(dropOffZones);
        result = 31 * result + Objects.hashCode(from);
        result = 31 * result + Objects.hashCode(to);
        return result;
    }
}
