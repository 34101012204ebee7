package com.ralvirex.driverapp.data;

/**
 * One prebooking open for bids, as the id list returns it: the booking id and the row version
 * that changes whenever the booking does.
 */
public class PreBookingBiddingResponse {
    public long id;
    public int rowVersion;

    /** Equal when id and row version are. */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PreBookingBiddingResponse)) return false;
        PreBookingBiddingResponse response = (PreBookingBiddingResponse) other;
        return id == response.id && rowVersion == response.rowVersion;
    }

    @Override
    public int hashCode() {
        return 31 * Long.hashCode(id) + rowVersion;
    }
}
