/*
 * Sends a POST to the driver-app InstaPay terms-acceptance path and returns the wrapped result
 * with no payload. The request is logged first, then handed to the shared Ktor client on the
 * NETWORK context.
 */
package com.ralvirex.driverapp.businesslogic.instapay.services

import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.base.models.ApiResponse
import com.ralvirex.driverapp.businesslogic.base.models.RequestHolder
import com.ralvirex.driverapp.businesslogic.base.services.KtorApiClient
import com.ralvirex.driverapp.businesslogic.base.services.NETWORK
import com.ralvirex.driverapp.businesslogic.base.utils.WebApiConstants
import io.ktor.client.call.body
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GetInstaPayTermsAndCon {

    /**
     * Runs on Dispatchers.IO and yields whatever ApiResponse makeNetworkCall returns, because the
     * inner withContext is the block's last expression.
     */
    suspend fun perform(): ApiResponse<Unit> = withContext(Dispatchers.IO) {
        val requestHolder = RequestHolder<Unit>(
            path = "/api/driverapp/instapay/accepttncs",
            method = RequestHolder.RestMethod.POST,
            name = "Insta Pay Accept",
            headers = WebApiConstants.defaultHeaders
        )

        // The log entry is written before the call, so it appears even when the request later
        // fails.
        AnalyticsController.log(
            tag = "Get_instapay/accepttncs",
            message = "ktorPerform: $requestHolder",
            level = AnalyticsController.LogLevel.INFO
        )

        withContext(NETWORK) {
            // No explicit API address; the response body is read as Unit
            KtorApiClient.makeNetworkCall(requestHolder, null) { response ->
                response.body<Unit>()
            }
        }
    }
}
