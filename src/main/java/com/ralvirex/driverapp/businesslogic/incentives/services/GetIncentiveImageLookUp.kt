/*
 * Fetches the incentive image lookup list as an ApiResponse wrapping IncentiveImageResponse items.
 * It follows the same steps as the challenge request, except that it logs nothing before the call.
 */
package com.ralvirex.driverapp.businesslogic.incentives.services

import com.ralvirex.driverapp.businesslogic.base.models.ApiResponse
import com.ralvirex.driverapp.businesslogic.base.models.RequestHolder
import com.ralvirex.driverapp.businesslogic.base.services.KtorApiClient
import com.ralvirex.driverapp.businesslogic.base.services.NETWORK
import com.ralvirex.driverapp.businesslogic.base.utils.WebApiConstants
import com.ralvirex.driverapp.businesslogic.incentives.models.IncentiveImageResponse
import io.ktor.client.call.body
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GetIncentiveImageLookUp {
    suspend fun perform(): ApiResponse<List<IncentiveImageResponse>> =
        withContext(Dispatchers.IO) {
            // The type argument must match the type decoded in the lambda below.
            val requestHolder = RequestHolder<List<IncentiveImageResponse>>(
                path = "/api/driverapp//driverincentives/imageslookup",
                headers = WebApiConstants.defaultHeaders,
                name = "Incentive Images"
            )

            // The call switches from the IO dispatcher into the NETWORK context before the client
            // sends the request.
            withContext(NETWORK) {
                KtorApiClient.makeNetworkCall(requestHolder, null) { response ->
                    response.body<List<IncentiveImageResponse>>()
                }
            }
        }
}
