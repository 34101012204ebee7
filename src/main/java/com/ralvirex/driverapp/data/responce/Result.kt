/*
 * Outcome values that Gson reads from JSON strings equal to each constant's SerializedName.
 */
package com.ralvirex.driverapp.data.responce

import com.google.gson.annotations.SerializedName

enum class Result {
    @SerializedName("Success")
    Success,
    @SerializedName("BookingUnavailable")
    BookingUnavailable,
    @SerializedName("BiddingDisabled")
    BiddingDisabled,
    @SerializedName("CannotBidWhileBusy")
    CannotBidWhileBusy
}
