/*
 * Requests a pay-in link by POSTing a DriverPayInLink as JSON to the same payment path that
 * DriverPayPreviousCard uses. perform sets the amount before queuing the send on
 * webAPIConnection.postHandler and returns the UUID that tags it. The body is serialized inside
 * the posted block. ResponseClass parses the reply into a DriverPayInLinkResponse, so the two
 * calls on this path yield different result types.
 */
package com.ralvirex.driverapp.services

import com.ralvirex.driverapp.data.requests.DriverPayInLink
import com.ralvirex.driverapp.data.responce.DriverPayInLinkResponse
import com.ralvirex.driverapp.services.WebAPIConnection.Companion.defaultHeaders
import com.ralvirex.driverapp.services.WebAPIConnection.Companion.send
import com.ralvirex.driverapp.services.WebAPIConnection.Companion.webAPIConnection
import com.ralvirex.driverapp.services.WebAPIConnection.Holder.HolderBuilder
import com.ralvirex.driverapp.services.WebAPIConnection.REST_METHOD
import com.ralvirex.driverapp.services.WebAPIConnection.ResponseMethod
import com.google.gson.Gson
import okhttp3.Response
import java.util.UUID
import kotlin.jvm.JvmStatic

object GetDriverPayInLink {
    @JvmStatic
    fun perform(amountPay: Int): UUID {
        val id = UUID.randomUUID()
        val link = DriverPayInLink()
        // Set before posting, so the block serializes an object that already holds the amount.
        link.amount = amountPay
        webAPIConnection.postHandler.post {
            send(
                HolderBuilder(REST_METHOD.POST)
                    .setName("Pay in by link")
                    .setUUID(id)
                    .setPath("/api/driverapp/payment")
                    .setHeaders(defaultHeaders)
                    .setBody(
                        "application/json",
                        link.toJsonString()
                    )
                    .setRetry(true)
                    .setResponseMethod(ResponseClass())
                    .build()
            )
        }
        return id
    }

    private class ResponseClass : ResponseMethod {
        override fun doAfter(response: Response): DriverPayInLinkResponse {
            // body?.string() yields null when no body came back, and Gson.fromJson returns null
            // for null input instead of throwing.
            return Gson().fromJson(
                response.body?.string(),
                DriverPayInLinkResponse::class.java
            )
        }
    }
}
