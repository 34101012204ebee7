/*
 * Charges an amount to a stored card by POSTing a JSON Request to the driver payment endpoint.
 * perform creates a UUID and hands the send to webAPIConnection.postHandler. It returns that UUID,
 * which also tags the request, so the caller can match the later reply to this call.
 * RequestResponse returns the reply body as unparsed text.
 */
package com.ralvirex.driverapp.services

import com.ralvirex.driverapp.data.requests.BaseRequest
import com.ralvirex.driverapp.services.WebAPIConnection.Companion.defaultHeaders
import com.ralvirex.driverapp.services.WebAPIConnection.Companion.send
import com.ralvirex.driverapp.services.WebAPIConnection.Companion.webAPIConnection
import com.ralvirex.driverapp.services.WebAPIConnection.Holder.HolderBuilder
import com.ralvirex.driverapp.services.WebAPIConnection.REST_METHOD
import okhttp3.Response
import java.util.UUID

object DriverPayPreviousCard {
    /**
     * Serialized with toJsonString from BaseRequest as the POST body; the storedCardNumber passed
     * to perform ends up in cardLastFourDigits.
     */
    data class Request(val amount: Int, val cardLastFourDigits : Int) : BaseRequest()

    fun perform(amount: Int, storedCardNumber :Int): UUID {
        /**
         * Made before posting so the same value can be attached to the request and returned to the
         * caller.
         */
        val id = UUID.randomUUID()
        webAPIConnection.postHandler.post {
            send(
                HolderBuilder(REST_METHOD.POST)
                    .setName("Pay by Previous card")
                    .setUUID(id)
                    .setPath("/api/driverapp/payment")
                    .setHeaders(defaultHeaders)
                    .setBody(
                        "application/json",
                        Request(amount,storedCardNumber).toJsonString()
                    )
                    .setRetry(true)
                    .setResponseMethod(RequestResponse())
                    .build()
            )
        }
        return id
    }

    private class RequestResponse : WebAPIConnection.ResponseMethod {
        override fun doAfter(response: Response): String {
            // body!! throws if the response has no body; the text is passed on without any
            // parsing.
            return response.body!!.string()
        }
    }
}
