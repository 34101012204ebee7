/*
 * Sends a POST to the perk activation path built from id, running on Dispatchers.IO and then on
 * the NETWORK context for the call itself. The reply body is decoded as a nullable ErrorResponse,
 * and any decoding failure is turned into null instead of an exception.
 */
package com.ralvirex.driverapp.businesslogic.incentives.services

import com.ralvirex.driverapp.businesslogic.base.models.ApiResponse
import com.ralvirex.driverapp.businesslogic.base.models.ErrorResponse
import com.ralvirex.driverapp.businesslogic.base.models.RequestHolder
import com.ralvirex.driverapp.businesslogic.base.services.KtorApiClient
import com.ralvirex.driverapp.businesslogic.base.services.NETWORK
import com.ralvirex.driverapp.businesslogic.base.utils.WebApiConstants
import io.ktor.client.call.body
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PostActivatePerk {
    suspend fun perform(id: String, body: String? = null): ApiResponse<ErrorResponse?> =
        withContext(Dispatchers.IO) {
            // A null body is sent as an empty JSON object, so callers may omit it.
            val finalBody = body ?: "{}"
            val url = "/api/driverapp/perks/$id/activate"

            // The type argument matches the lambda's decoded result, ErrorResponse?.
            val request = RequestHolder<ErrorResponse?>(
                RequestHolder.RestMethod.POST,
                "Incentive Activate Perk",
                url,
                headers = WebApiConstants.defaultHeaders,
                body = finalBody,
                expectBadRequest = true
            )
            withContext(NETWORK) {
                // Error bodies that cannot be decoded are reported as null
                KtorApiClient.makeNetworkCall(request, null) {
                    try {
                        // Decoding may throw on an empty or unexpected body, hence the catch.
                        it.body<ErrorResponse?>()
                    } catch (_: Throwable) {
                        null
                    }
                }
            }
        }
}
