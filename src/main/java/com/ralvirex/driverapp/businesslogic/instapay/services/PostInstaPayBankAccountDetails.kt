/*
 * Sends a driver's InstaPay bank account details to the server as a POST and returns the server's
 * reply wrapped in an ApiResponse. perform builds a serializable body and a request marked for
 * retry, logs it, then hands it to the shared Ktor client on the NETWORK context, which reads the
 * response body as Unit.
 */
package com.ralvirex.driverapp.businesslogic.instapay.services

import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.base.models.ApiResponse
import com.ralvirex.driverapp.businesslogic.base.models.RequestHolder
import com.ralvirex.driverapp.businesslogic.base.services.KtorApiClient
import com.ralvirex.driverapp.businesslogic.base.services.NETWORK
import com.ralvirex.driverapp.businesslogic.base.utils.WebApiConstants
import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable

class PostInstaPayBankAccountDetails {
    /**
     * accountNumber may be null and is passed into the body as is; the work starts on
     * Dispatchers.IO and switches to NETWORK only for the call itself.
     */
    suspend fun perform(firstName: String, lastName: String, sortCode: String, accountNumber:String?): ApiResponse<Unit> =
        withContext(Dispatchers.IO) {
            val headers = WebApiConstants.defaultHeaders
            val body = Body(firstName, lastName, sortCode, accountNumber)
            val request = RequestHolder<Unit>(
                RequestHolder.RestMethod.POST,
                "InstaPay Account",
                "/api/driverapp/instapay/savedriverdetails",
                headers = headers,
                body = body,
                retry = true
            )

            // Logging runs before the network call, so the entry is written even when the request
            // later fails.
            AnalyticsController.log("Get_instapay/savedriverdetails", "ktorPerform: $request", AnalyticsController.LogLevel.INFO)

            withContext(NETWORK) {
                KtorApiClient.makeNetworkCall(request, null) { httpResponse: HttpResponse ->
                    httpResponse.body<Unit>()
                }
            }
        }

    /**
     * Property names become the JSON keys, so SortCode and AccountNumber keep their capitals while
     * firstName and lastName stay lower-case.
     */
    @Serializable
    private data class Body (val firstName: String, val lastName: String, val SortCode: String, val AccountNumber: String?)
}
