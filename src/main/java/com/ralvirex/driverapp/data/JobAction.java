/*
 * Carries the result of a job action as a single enum value.
 */
package com.ralvirex.driverapp.data;

import com.google.gson.annotations.SerializedName;

public class JobAction {

    /**
     * Gson maps each JSON string, such as "TooEarly", to the matching constant, such as TOO_EARLY.
     */
    public enum results {
        @SerializedName("TooEarly")
        TOO_EARLY,
        @SerializedName("BookingUnavailable")
        BOOKING_UNAVAILABLE,
        @SerializedName("BiddingDisabled")
        BIDDING_DISABLED,
        @SerializedName("Penalty")
        PENALTY,
        @SerializedName("Released")
        RELEASED
    }

    public results result;


}
