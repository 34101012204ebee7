/*
 * Fetches the incentive super job count from the details endpoint. perform prepares a
 * RequestHolder with the shared default headers on the IO dispatcher, then calls
 * KtorApiClient.makeNetworkCall inside the NETWORK context and returns the resulting ApiResponse
 * as is.
 */
package com.ralvirex.driverapp.businesslogic.incentives.services

import com.ralvirex.driverapp.businesslogic.base.models.ApiResponse
import com.ralvirex.driverapp.businesslogic.base.models.RequestHolder
import com.ralvirex.driverapp.businesslogic.base.services.KtorApiClient
import com.ralvirex.driverapp.businesslogic.base.services.NETWORK
import com.ralvirex.driverapp.businesslogic.base.utils.WebApiConstants
import com.ralvirex.driverapp.businesslogic.incentives.models.IncentiveSuperJobCountResponse
import io.ktor.client.call.body
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GetSuperJobCount {
    suspend fun perform(): ApiResponse<IncentiveSuperJobCountResponse> =
        withContext(Dispatchers.IO) {
            val requestHolder = RequestHolder<IncentiveSuperJobCountResponse>(
                name = "Get Super Job Count",
                path = "/api/driverapp/details",
                headers = WebApiConstants.defaultHeaders
            )

            withContext(NETWORK) {
                // The decoder lambda deserializes the response body as
                // IncentiveSuperJobCountResponse, the same type argument the RequestHolder
                // carries, so this method does no further conversion.
                KtorApiClient.makeNetworkCall(requestHolder, null) { it.call.body<IncentiveSuperJobCountResponse>() }
            }
        }
}
