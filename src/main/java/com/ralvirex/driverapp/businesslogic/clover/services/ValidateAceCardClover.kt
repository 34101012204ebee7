/*
 * Posts a booking id and card client id to the ACE card validation endpoint and returns the
 * resulting ApiResponse, which carries no decoded payload. The request is built on Dispatchers.IO
 * and then sent inside the NETWORK context through KtorApiClient.
 */
package com.ralvirex.driverapp.businesslogic.clover.services

import com.ralvirex.driverapp.businesslogic.base.models.ApiResponse
import com.ralvirex.driverapp.businesslogic.base.models.RequestHolder
import com.ralvirex.driverapp.businesslogic.base.models.RequestHolder.RestMethod
import com.ralvirex.driverapp.businesslogic.base.services.KtorApiClient
import com.ralvirex.driverapp.businesslogic.base.services.NETWORK
import com.ralvirex.driverapp.businesslogic.base.utils.WebApiConstants
import io.ktor.client.call.body
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable

class ValidateAceCardClover() {
    /**
     * Suspends until the call finishes. The response is read as Unit, so callers learn only the
     * call's outcome.
     */
    suspend fun perform(bookingId: Long, cardClientId: String): ApiResponse<Unit> =
        withContext(Dispatchers.IO) {
            val payload =
                RequestHolder<Unit>(
                    RestMethod.POST,
                    name = "Validate Ace Card",
                    path = "/api/driverapp/validateACEcard",
                    headers = WebApiConstants.defaultHeaders,
                    body = Body(bookingId, cardClientId),
                )

            withContext(NETWORK) {
                KtorApiClient.makeNetworkCall(payload, null) { it.call.body<Unit>() }
            }
        }

    /**
     * Serialized through kotlinx.serialization, so the property names become the request body's
     * field names.
     */
    @Serializable
    private data class Body(
        val bookingId: Long,
        val cardClientId: String,
    )
}
