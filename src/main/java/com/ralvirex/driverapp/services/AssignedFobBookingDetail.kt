/*
 * Fetches details for a single assigned booking through the same details endpoint used for bid
 * bookings, wrapping the one id in a list. The reply is parsed with Gson into
 * AssignedFobBookingDetails and tagged with the requested id; perform only queues the request and
 * returns its UUID.
 */
package com.ralvirex.driverapp.services

import com.ralvirex.driverapp.data.requests.ActiveBookingBidList
import com.ralvirex.driverapp.data.responce.AssignedFobBookingDetails
import com.google.gson.Gson
import okhttp3.Response
import java.util.UUID

object AssignedFobBookingDetail {
    fun perform(id : Long) : UUID
    {
        val mUUID = UUID.randomUUID()

        val body : ActiveBookingBidList = ActiveBookingBidList()
        // Uses a fixed fields value of 16777215, not the Int.MAX_VALUE that ActiveBidBookingDetail
        // sends to the same path.
        body.fields = 16777215
        body.id = mutableListOf(id)

        WebAPIConnection.webAPIConnection.postHandler.post {
            WebAPIConnection.send(
                WebAPIConnection.Holder.HolderBuilder(WebAPIConnection.REST_METHOD.POST)
                    .setName("Booking Details")
                    .setUUID(mUUID)
                    .setPath("/api/driverapp/activebooking/details")
                    .setHeaders(WebAPIConnection.getDefaultHeaders())
                    .setBody("application/json", body.toJsonString())
                    .setRetry(true)
                    .setResponseMethod(ResponseClass(id))
                    .build()
            )
        }


        return mUUID
    }

    private class ResponseClass(private val id: Long) : WebAPIConnection.ResponseMethod {
        override fun doAfter(response: Response): AssignedFobBookingDetails {
            val d = Gson().fromJson(response.body!!.string(), AssignedFobBookingDetails::class.java)
            d.id = id
            return d
        }

    }


}
