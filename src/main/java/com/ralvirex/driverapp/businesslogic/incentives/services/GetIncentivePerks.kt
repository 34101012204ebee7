/*
 * Fetches the list of incentive perks. perform builds a RequestHolder on the IO dispatcher, then
 * runs KtorApiClient.makeNetworkCall inside the NETWORK context and returns its ApiResponse
 * unchanged.
 */
package com.ralvirex.driverapp.businesslogic.incentives.services

import com.ralvirex.driverapp.businesslogic.base.models.ApiResponse
import com.ralvirex.driverapp.businesslogic.base.models.RequestHolder
import com.ralvirex.driverapp.businesslogic.base.services.KtorApiClient
import com.ralvirex.driverapp.businesslogic.base.services.NETWORK
import com.ralvirex.driverapp.businesslogic.base.utils.WebApiConstants
import com.ralvirex.driverapp.businesslogic.incentives.models.IncentivePerk
import io.ktor.client.call.body
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GetIncentivePerks {
    suspend fun perform(): ApiResponse<List<IncentivePerk>> =
        withContext(Dispatchers.IO) {
            val requestHolder = RequestHolder<List<IncentivePerk>>(
                name = "Incentive Perks",
                path = "/api/driverapp/perks",
                headers = WebApiConstants.defaultHeaders
            )

            withContext(NETWORK) {
                // The lambda tells the client how to read the reply: it deserializes the response
                // body as List<IncentivePerk>, the same type the RequestHolder was declared with,
                // so nothing else is mapped here.
                KtorApiClient.makeNetworkCall(requestHolder, null) { it.call.body<List<IncentivePerk>>() }
            }
        }
}
