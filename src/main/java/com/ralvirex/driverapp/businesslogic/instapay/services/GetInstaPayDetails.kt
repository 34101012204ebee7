/*
 * Requests the InstaPay details endpoint and decodes the reply into an InstaPayDetailsResponse.
 * The steps match the canwithdraw service: build a RequestHolder with the default headers on the
 * IO dispatcher, log it at INFO, then run the call through KtorApiClient on the NETWORK context
 * and return its ApiResponse.
 */
package com.ralvirex.driverapp.businesslogic.instapay.services

import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.base.models.ApiResponse
import com.ralvirex.driverapp.businesslogic.base.models.RequestHolder
import com.ralvirex.driverapp.businesslogic.base.services.KtorApiClient
import com.ralvirex.driverapp.businesslogic.base.services.NETWORK
import com.ralvirex.driverapp.businesslogic.base.utils.WebApiConstants
import com.ralvirex.driverapp.businesslogic.instapay.models.InstaPayDetailsResponse
import io.ktor.client.call.body
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GetInstaPayDetails {
    suspend fun perform(): ApiResponse<InstaPayDetailsResponse> =
        withContext(Dispatchers.IO) {
            val requestHolder = RequestHolder<InstaPayDetailsResponse>(
                name = "InstaPay Details",
                path = "/api/driverapp/instapay/details",
                headers = WebApiConstants.defaultHeaders
            )

            AnalyticsController.log(
               "Get_instapay/details",
                "ktorPerform: $requestHolder",
                AnalyticsController.LogLevel.INFO,
            )
            // The nested withContext moves from IO to NETWORK only for the call itself, and the
            // outer block returns that call's result unchanged.
            return@withContext withContext(NETWORK) {
                KtorApiClient.makeNetworkCall(requestHolder, null) {
                    return@makeNetworkCall it.body()
                }
            }
        }
}
