/*
 * Fetches the driver's balance from the balance2 endpoint as an ApiResponse of BalanceModel.
 * perform builds a GET RequestHolder, passes it to KtorApiClient inside the NETWORK context with a
 * lambda that decodes the body, logs the result at INFO level, then returns it unchanged.
 */
package com.ralvirex.driverapp.businesslogic.driversheets.services

import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.base.models.ApiResponse
import com.ralvirex.driverapp.businesslogic.base.models.RequestHolder
import com.ralvirex.driverapp.businesslogic.base.services.KtorApiClient
import com.ralvirex.driverapp.businesslogic.base.services.NETWORK
import com.ralvirex.driverapp.businesslogic.base.utils.WebApiConstants
import com.ralvirex.driverapp.businesslogic.driversheets.models.BalanceModel
import io.ktor.client.call.body
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GetBalance {
    suspend fun perform(): ApiResponse<BalanceModel> = withContext(Dispatchers.IO) {
        val apiRequest = RequestHolder<BalanceModel>(
            path = "/api/driverapp/balance2",
            headers = WebApiConstants.defaultHeaders,
            method = RequestHolder.RestMethod.GET,
            name = "Get Balance",
        )
        val response = withContext(NETWORK) {
            KtorApiClient.makeNetworkCall(apiRequest, null) {
                it.call.body<BalanceModel>()
            }
        }

        // The message embeds the response's string form, so what the log shows depends on how
        // ApiResponse renders itself.
        AnalyticsController.log("GET_balance2", "ktorPerform: $response", AnalyticsController.LogLevel.INFO)

        response
    }
}
