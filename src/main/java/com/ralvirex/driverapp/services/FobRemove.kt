/*
 * Removes one follow-on booking, identified by a Long, with a GET on a path that ends in that id.
 * perform posts the send to webAPIConnection.postHandler and returns the UUID the request is
 * tagged with. Retry is switched off for this call, and ResponseClass hands the body back as plain
 * text.
 */
package com.ralvirex.driverapp.services

import com.ralvirex.driverapp.services.WebAPIConnection.Companion.defaultHeaders
import com.ralvirex.driverapp.services.WebAPIConnection.Companion.send
import com.ralvirex.driverapp.services.WebAPIConnection.Companion.webAPIConnection
import com.ralvirex.driverapp.services.WebAPIConnection.Holder.HolderBuilder
import com.ralvirex.driverapp.services.WebAPIConnection.REST_METHOD
import com.ralvirex.driverapp.services.WebAPIConnection.ResponseMethod
import okhttp3.Response
import java.util.UUID

object FobRemove {
    fun perform(id: Long): UUID {
        // Named uuid because id is already the booking parameter used in the path.
        val uuid = UUID.randomUUID()
        webAPIConnection.postHandler.post {
            // For example, id 42 gives /api/driverapp/followonbooking/remove/42.
            val path = "/api/driverapp/followonbooking/remove/$id"
            send(
                HolderBuilder(REST_METHOD.GET).setName("Fob Remove").setUUID(uuid).setPath(path)
                    .setHeaders(defaultHeaders)
                    .setRetry(false)
                    .setResponseMethod(ResponseClass()).build()
            )
        }
        return uuid
    }

    private class ResponseClass : ResponseMethod {
        override fun doAfter(response: Response): String {
            return response.body!!.string()
        }
    }
}
