/*
 * Fetches the incentive challenges for one booking. perform builds a RequestHolder whose path
 * embeds the booking id and passes it to KtorApiClient.makeNetworkCall with a lambda that decodes
 * the body as a list of challenge responses. The ApiResponse from makeNetworkCall is returned
 * unchanged.
 */
package com.ralvirex.driverapp.businesslogic.incentives.services

import com.ralvirex.driverapp.businesslogic.base.models.ApiResponse
import com.ralvirex.driverapp.businesslogic.base.models.RequestHolder
import com.ralvirex.driverapp.businesslogic.base.services.KtorApiClient
import com.ralvirex.driverapp.businesslogic.base.services.NETWORK
import com.ralvirex.driverapp.businesslogic.base.utils.WebApiConstants
import com.ralvirex.driverapp.businesslogic.incentives.models.IncentiveOnJobChallengeResponse
import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GetIncentiveJobChallenges {

    suspend fun perform(bookingId: Long): ApiResponse<List<IncentiveOnJobChallengeResponse>> = withContext(Dispatchers.IO) {
        // NETWORK is merged over Dispatchers.IO, so any element it defines replaces the outer one
        // during the call.
        withContext(NETWORK) {

            // A bookingId of 42 gives the path /api/driverapp/challenges/forthisjob/42.
            KtorApiClient.makeNetworkCall(
                requestHolder = RequestHolder(
                    name = "Incentive Job Challenges",
                    path = "/api/driverapp/challenges/forthisjob/$bookingId",
                    headers = WebApiConstants.defaultHeaders
                ),
                null
            ) { response: HttpResponse ->
                return@makeNetworkCall response.call.body<List<IncentiveOnJobChallengeResponse>>()
            }
        }
    }
}
