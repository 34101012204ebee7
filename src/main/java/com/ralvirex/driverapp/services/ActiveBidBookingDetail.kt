/*
 * Requests details for a batch of active bid bookings with a POST, then adds to the parsed reply
 * the booking lists it was made for. perform sends only the ids from the first list. Both lists go
 * to ResponseClass, so doAfter can attach them to the ActiveBidBookingDetails it parses with Gson.
 */
package com.ralvirex.driverapp.services

import com.ralvirex.driverapp.businesslogic.bids.models.ActiveBidBooking
import com.ralvirex.driverapp.data.requests.ActiveBookingBidList
import com.ralvirex.driverapp.data.responce.ActiveBidBookingDetails
import com.google.gson.Gson
import okhttp3.Response
import java.util.UUID

object ActiveBidBookingDetail {
    fun perform(ids : List<ActiveBidBooking>, remoteIds : List<ActiveBidBooking>) : UUID
    {
        val mUUID = UUID.randomUUID()
        val body : ActiveBookingBidList = ActiveBookingBidList().apply {
            // Requests fields as Int.MAX_VALUE, unlike AssignedFobBookingDetail on the same path;
            // an empty ids list still sends a request, with no ids in it.
            fields = Int.MAX_VALUE

            for(b in ids)
            {
                id.add(b.id)
            }
        }


        WebAPIConnection.webAPIConnection.postHandler.post {
            WebAPIConnection.send(
                WebAPIConnection.Holder.HolderBuilder(WebAPIConnection.REST_METHOD.POST)
                    .setName("Booking Details")
                    .setUUID(mUUID)
                    .setPath("/api/driverapp/activebooking/details")
                    .setHeaders(WebAPIConnection.getDefaultHeaders())
                    .setBody("application/json", body.toJsonString())
                    .setRetry(true)
                    .setResponseMethod(ResponseClass(ids, remoteIds))
                    .build()
            )
        }



        return mUUID
    }

    private class ResponseClass(private val ids : List<ActiveBidBooking>, private val remoteIds : List<ActiveBidBooking>) : WebAPIConnection.ResponseMethod {
        override fun doAfter(response: Response): ActiveBidBookingDetails {
            // remoteIds is never sent to the server; it only reaches the result as idsFullList.
            val d = Gson().fromJson(response.body!!.string(), ActiveBidBookingDetails::class.java)
            d.idsFetched = ids
            d.idsFullList = remoteIds
            return d
        }

    }


}
