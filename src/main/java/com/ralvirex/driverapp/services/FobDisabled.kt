/*
 * Turns follow-on booking off or on for the driver with a GET whose path ends in the disable flag.
 * perform builds the request inside a block handed to webAPIConnection.postHandler and tags it
 * with a new UUID, which it returns. It also passes the caller's DoAfterHolder along so the result
 * can reach the caller. ResponseClass parses the body with Gson into a DisableFobResponse.
 */
package com.ralvirex.driverapp.services

import com.ralvirex.driverapp.data.responce.DisableFobResponse
import com.ralvirex.driverapp.services.WebAPIConnection.Companion.defaultHeaders
import com.ralvirex.driverapp.services.WebAPIConnection.Companion.send
import com.ralvirex.driverapp.services.WebAPIConnection.Companion.webAPIConnection
import com.ralvirex.driverapp.services.WebAPIConnection.Holder.HolderBuilder
import com.ralvirex.driverapp.services.WebAPIConnection.REST_METHOD
import com.ralvirex.driverapp.services.WebAPIConnection.ResponseMethod
import com.ralvirex.driverapp.viewmodel.MainNetworkViewModel
import com.google.gson.Gson
import okhttp3.Response
import java.util.UUID

object FobDisabled {
    @JvmOverloads
    fun perform(
        doAfter: MainNetworkViewModel.DoAfterHolder<WebAPIConnection.ResponseObject>,
        disable: Boolean = true
    ): UUID {
        val id = UUID.randomUUID()
        webAPIConnection.postHandler.post {
            // The Boolean is written into the path as text, e.g. disable = false gives
            // /api/driverapp/followonbooking/disable/false.
            val path = "/api/driverapp/followonbooking/disable/$disable"
            send(
                HolderBuilder(REST_METHOD.GET).setName("Fob Disabled").setUUID(id).setPath(path)
                    .setHeaders(defaultHeaders)
                    .setRetry(true)
                    .setDoAfter(doAfter)
                    .setResponseMethod(ResponseClass())
                    .build()
            )
        }
        return id
    }

    private class ResponseClass : ResponseMethod {
        /**
         * body!! throws on a missing body; Gson maps the JSON fields onto DisableFobResponse.
         */
        override fun doAfter(response: Response): DisableFobResponse {
            return Gson().fromJson(
                response.body!!.string(),
                DisableFobResponse::class.java
            )
        }
    }
}
