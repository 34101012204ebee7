package com.ralvirex.driverapp.data.responce

import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job
import com.google.gson.annotations.SerializedName

/**
 * The details reply for an assigned follow-on booking: the bookings asked for.
 */
class AssignedFobBookingDetails {
    @SerializedName("bookings")
    val bookings: MutableList<Job> = mutableListOf()
}
