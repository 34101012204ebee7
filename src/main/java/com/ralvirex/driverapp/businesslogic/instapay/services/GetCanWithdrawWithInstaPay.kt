/*
 * Requests the InstaPay canwithdraw endpoint and decodes the reply into a CanWithdrawResponse.
 * perform builds a RequestHolder with the default headers on the IO dispatcher, logs it, then runs
 * the call through KtorApiClient on the NETWORK context and returns the resulting ApiResponse.
 */
package com.ralvirex.driverapp.businesslogic.instapay.services

import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.base.models.ApiResponse
import com.ralvirex.driverapp.businesslogic.base.models.RequestHolder
import com.ralvirex.driverapp.businesslogic.base.services.KtorApiClient
import com.ralvirex.driverapp.businesslogic.base.services.NETWORK
import com.ralvirex.driverapp.businesslogic.base.utils.WebApiConstants
import com.ralvirex.driverapp.businesslogic.instapay.models.CanWithdrawResponse
import io.ktor.client.call.body
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GetCanWithdrawWithInstaPay {
    suspend fun perform(): ApiResponse<CanWithdrawResponse> =
        withContext(Dispatchers.IO) {
            val requestHolder = RequestHolder<CanWithdrawResponse>(
                name = "Insta Pay can Withdraw",
                path = "/api/driverapp/instapay/canwithdraw",
                headers = WebApiConstants.defaultHeaders
            )

            // The request holder goes into the log message through its string form, so whatever
            // its toString shows is written at INFO level.
            AnalyticsController.log(
                "Get_instapay/canwithdraw",
                "ktorPerform: $requestHolder",
                AnalyticsController.LogLevel.INFO,
            )
            return@withContext withContext(NETWORK) {
                KtorApiClient.makeNetworkCall(requestHolder, null) {
                    // body() takes its target type from this lambda's expected return type, which
                    // is CanWithdrawResponse, the same type the request holder is parameterised
                    // with.
                    return@makeNetworkCall it.body()
                }
            }
        }
}
