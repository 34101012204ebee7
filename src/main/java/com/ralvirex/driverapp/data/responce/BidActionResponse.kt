/*
 * Turns a bid action reply into a BidAction for WebAPIConnection and stamps it with the booking id
 * given to the constructor.
 */
package com.ralvirex.driverapp.data.responce

import com.ralvirex.driverapp.data.BidAction
import com.ralvirex.driverapp.services.WebAPIConnection
import com.google.gson.Gson
import java.io.IOException

import okhttp3.Response

class BidActionResponse(var bookingId: Long):WebAPIConnection.ResponseMethod {
    @Throws(IOException::class)
    override fun doAfter(response: Response): BidAction? {
        val body = response.body
        if (body != null) {
            val bookingDetails = Gson()
                .fromJson(body.string(), BidAction::class.java)
            // The id comes from the caller, not the JSON, so it overwrites any parsed value.
            bookingDetails.id=bookingId
            return bookingDetails
        }
        return null
    }
}
