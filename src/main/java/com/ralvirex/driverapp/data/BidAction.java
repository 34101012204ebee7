/*
 * Carries a bid's id and its outcome, with each outcome mapped from a serialized string through
 * Gson annotations; only SUCCESS counts as successful.
 */
package com.ralvirex.driverapp.data;

import com.google.gson.annotations.SerializedName;

public class BidAction {
    public long id;
    public results result;

    /**
     * A null result also returns false.
     */
    public boolean isSuccessful() {
        return results.SUCCESS == result;
    }

    public enum results {
        @SerializedName("BookingUnavailable") BOOKING_UNAVAILABLE,
        @SerializedName("BiddingDisabled") BIDDING_DISABLED,
        @SerializedName("Success") SUCCESS,
        @SerializedName("Penalty") PENALTY,
        @SerializedName("Conflict") CONFLICT,
        @SerializedName("ConflictOverridable") CONFLICT_OVERRIDABLE,
        @SerializedName("Late") LATE,
        @SerializedName("LateOverridable") LATE_OVERRIDEABLE
    }
}
