/*
 * Fetches the driver's incentive profile, which takes no parameters. perform sends a fixed request
 * through KtorApiClient.makeNetworkCall and decodes the body as a single IncentiveOverviewResponse
 * through the lambda. The ApiResponse from makeNetworkCall is returned unchanged.
 */
package com.ralvirex.driverapp.businesslogic.incentives.services

import com.ralvirex.driverapp.businesslogic.base.models.ApiResponse
import com.ralvirex.driverapp.businesslogic.base.models.RequestHolder
import com.ralvirex.driverapp.businesslogic.base.services.KtorApiClient
import com.ralvirex.driverapp.businesslogic.base.services.NETWORK
import com.ralvirex.driverapp.businesslogic.base.utils.WebApiConstants
import com.ralvirex.driverapp.businesslogic.incentives.models.IncentiveOverviewResponse
import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GetIncentiveOverview {

    suspend fun perform(): ApiResponse<IncentiveOverviewResponse> = withContext(Dispatchers.IO) {
        // As in the job-challenge request, the NETWORK context overrides matching elements of
        // Dispatchers.IO.
        withContext(NETWORK) {

            // The path has no variable part, so every call asks for the same resource.
            KtorApiClient.makeNetworkCall(
                requestHolder = RequestHolder(
                    name = "Incentive Overview",
                    path = "/api/driverapp/driverincentives/profile",
                    headers = WebApiConstants.defaultHeaders,
                ),
                null
            ) { response: HttpResponse ->
                return@makeNetworkCall response.call.body<IncentiveOverviewResponse>()
            }
        }
    }
}
