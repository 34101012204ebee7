package com.ralvirex.driverapp.data

/**
 * One prebooking open for bids, as the id list returns it: the booking id and the row version
 * that changes whenever the booking does.
 */
data class PreBookingBiddingResponse(
    @JvmField var id: Long = 0,
    @JvmField var rowVersion: Int = 0
)
