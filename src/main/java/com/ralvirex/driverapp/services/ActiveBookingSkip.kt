/*
 * Skips one active booking by queuing a POST with an empty JSON body to a path carrying its id,
 * and returns the request's UUID without waiting.
 */
package com.ralvirex.driverapp.services

import okhttp3.Response
import java.util.UUID

object ActiveBookingSkip {

    fun perform(id: Long) : UUID
    {
        val mUUID = UUID.randomUUID()

        WebAPIConnection.webAPIConnection.postHandler.post {
            WebAPIConnection.send(
                WebAPIConnection.Holder.HolderBuilder(WebAPIConnection.REST_METHOD.POST)
                    .setName("Active Booking Skip")
                    .setUUID(mUUID)
                    .setPath("/api/driverapp/activebooking/skip/$id")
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
        override fun doAfter(response: Response): Long {

            // The reply body is never read; the result is just the skipped booking id, e.g. 42 for
            // perform(42).
            return id
        }
    }
}
