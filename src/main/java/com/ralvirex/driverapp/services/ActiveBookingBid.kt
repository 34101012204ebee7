/*
 * Places a bid on one active booking by queuing a POST with an empty JSON object and the booking
 * id in the path, then returns the request's UUID at once. ResponseClass parses the reply into a
 * BidForActiveBookingResponse and stamps it with that id.
 */
package com.ralvirex.driverapp.services

import com.ralvirex.driverapp.data.responce.BidForActiveBookingResponse
import com.google.gson.Gson
import okhttp3.Response
import java.util.UUID

object ActiveBookingBid {

    fun perform(id: Long) : UUID
    {
        val mUUID = UUID.randomUUID()


        WebAPIConnection.webAPIConnection.postHandler.post {
            WebAPIConnection.send(
                WebAPIConnection.Holder.HolderBuilder(WebAPIConnection.REST_METHOD.POST)
                    .setName("Booking Details")
                    .setUUID(mUUID)
                    .setPath("/api/driverapp/activebooking/bid/$id")
                    .setHeaders(WebAPIConnection.getDefaultHeaders())
                    .setBody("application/json", "{}")
                    .setRetry(true)
                    .setResponseMethod(ResponseClass(id))
                    .build()
            )
        }

        return mUUID
    }

    class ResponseClass(val id : Long) : WebAPIConnection.ResponseMethod {
        override fun doAfter(response: Response): BidForActiveBookingResponse {
            val d = Gson().fromJson(response.body!!.string(), BidForActiveBookingResponse::class.java)
            // The id comes from the request, not the reply, so the result names the booking even
            // when the body omits it.
            d.bookingId = id
            return d
        }
    }
}
