/*
 * Fetches challenge progress from the driver app API as an ApiResponse wrapping a list of
 * IncentiveChallengeResponse. perform builds a RequestHolder, logs it, then passes it to
 * KtorApiClient inside the NETWORK context.
 */
package com.ralvirex.driverapp.businesslogic.incentives.services

import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.base.models.ApiResponse
import com.ralvirex.driverapp.businesslogic.base.models.RequestHolder
import com.ralvirex.driverapp.businesslogic.base.services.KtorApiClient
import com.ralvirex.driverapp.businesslogic.base.services.NETWORK
import com.ralvirex.driverapp.businesslogic.base.utils.WebApiConstants
import com.ralvirex.driverapp.businesslogic.incentives.models.IncentiveChallengeResponse
import io.ktor.client.call.body
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GetIncentiveChallenges {
    suspend fun perform(): ApiResponse<List<IncentiveChallengeResponse>> =
        withContext(Dispatchers.IO) {
            val requestHolder = RequestHolder<List<IncentiveChallengeResponse>>(
                path = "/api/driverapp/driverchallengesprogress",
                headers = WebApiConstants.defaultHeaders,
                name = "Incentive Challenges"
            )

            // The request is logged at INFO before any network work starts, so the entry is
            // written even when the call later fails.
            AnalyticsController.log(
                tag = "Get_driverchallengesprogress",
                message = "ktorPerform: $requestHolder",
                level = AnalyticsController.LogLevel.INFO
            )

            withContext(NETWORK) {
                // The lambda only decodes the response body into the list; makeNetworkCall's
                // result is what perform returns.
                KtorApiClient.makeNetworkCall(requestHolder, null) { response ->
                    response.body<List<IncentiveChallengeResponse>>()
                }
            }
        }
}
