/*
 * Asks the server to send a payment link for one booking by POSTing a PayByLinkCustomerRequest as
 * JSON to the SendPaymentLink endpoint. perform fills the request on the caller's thread, while
 * the send itself runs inside the postHandler block. The returned UUID tags the request. The
 * response class reads the body and parses it into a PayByLinkCustomerResponse.
 */
package com.ralvirex.driverapp.services

import com.ralvirex.driverapp.data.requests.PayByLinkCustomerRequest
import com.ralvirex.driverapp.data.responce.PayByLinkCustomerResponse
import com.ralvirex.driverapp.services.WebAPIConnection.Companion.defaultHeaders
import com.ralvirex.driverapp.services.WebAPIConnection.Companion.send
import com.ralvirex.driverapp.services.WebAPIConnection.Companion.webAPIConnection
import com.ralvirex.driverapp.services.WebAPIConnection.Holder.HolderBuilder
import com.ralvirex.driverapp.services.WebAPIConnection.REST_METHOD
import com.ralvirex.driverapp.services.WebAPIConnection.ResponseMethod
import com.google.gson.Gson
import okhttp3.Response
import java.util.UUID

object GetCustomerPayByLink {
    fun perform(bookingId: Long): UUID {
        val id = UUID.randomUUID()
        // Built outside the posted block; the lambda captures this instance, so the id set on the
        // next line is already in place when toJsonString runs.
        val request = PayByLinkCustomerRequest()
        request.id = bookingId
        webAPIConnection.postHandler.post {
            send(
                HolderBuilder(REST_METHOD.POST)
                    .setName("Pay in by link")
                    .setUUID(id)
                    .setPath("/api/driverapp/SendPaymentLink")
                    .setHeaders(defaultHeaders)
                    .setBody(
                        "application/json",
                        request.toJsonString()
                    )
                    .setRetry(true)
                    .setResponseMethod(response())
                    .build()
            )
        }
        return id
    }

    /**
     * The lowercase class name is used as written, in setResponseMethod(response()).
     */
    private class response : ResponseMethod {
        override fun doAfter(response: Response): PayByLinkCustomerResponse {
            // The body is read once into a string, since an OkHttp body can only be consumed once;
            // body!! throws if it is absent.
            val string = response.body!!.string()
            return Gson().fromJson(
                string,
                PayByLinkCustomerResponse::class.java
            )
        }
    }
}
