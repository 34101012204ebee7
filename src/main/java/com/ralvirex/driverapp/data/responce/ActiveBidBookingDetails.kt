/*
 * Gson fills bookings from the bookings key, and the two ActiveBidBooking lists are plain vars
 * that start empty.
 */
package com.ralvirex.driverapp.data.responce

import com.ralvirex.driverapp.businesslogic.bids.models.ActiveBidBooking
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job
import com.google.gson.annotations.SerializedName

class ActiveBidBookingDetails{
    @SerializedName("bookings")
    val bookings : MutableList<Job> = mutableListOf()
    /**
     * These two lists have no annotation, so Gson matches them by their Kotlin names.
     */
    var idsFullList: List<ActiveBidBooking> = emptyList()
    var idsFetched: List<ActiveBidBooking> = emptyList()
}
