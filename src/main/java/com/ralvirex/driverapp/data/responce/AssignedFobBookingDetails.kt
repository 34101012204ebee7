package com.ralvirex.driverapp.data.responce

import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job
import com.google.gson.annotations.SerializedName

/**
 * The details reply for an assigned follow-on booking: the bookings asked for, under the booking
 * id the request was made for.
 */
class AssignedFobBookingDetails {
    var id: Long = 0

    @SerializedName("bookings")
    val bookings: MutableList<Job> = mutableListOf()
}
