/*
 * Sends an InstaPay withdrawal request to the backend and returns the parsed result. perform
 * builds a POST RequestHolder whose body carries the amount and expected fee, logs it through
 * AnalyticsController, then passes it to KtorApiClient.makeNetworkCall. The lambda given to that
 * call turns the HTTP response into a WithdrawResponse. Work starts on Dispatchers.IO and moves to
 * the NETWORK context for the call itself.
 */
package com.ralvirex.driverapp.businesslogic.instapay.services

import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.base.models.ApiResponse
import com.ralvirex.driverapp.businesslogic.base.models.RequestHolder
import com.ralvirex.driverapp.businesslogic.base.services.KtorApiClient
import com.ralvirex.driverapp.businesslogic.base.services.NETWORK
import com.ralvirex.driverapp.businesslogic.base.utils.WebApiConstants
import com.ralvirex.driverapp.businesslogic.instapay.models.WithdrawResponse
import io.ktor.client.call.body
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

internal class PostWithdrawAmount {

    /**
     * The JSON keys come from the SerialName values, so renaming these properties does not change
     * the JSON; a null fee is passed through as given.
     */
    @Serializable
    private class InstapayWithdrawRequest(
        @SerialName("Amount")
        val amount: Long,
        @SerialName("ExpectedFee")
        val fee: Int?
    )

    // Requests an InstaPay withdrawal of the given amount with the expected fee
    suspend fun perform(amount: Long, withdrawalFee: Int?): ApiResponse<WithdrawResponse?> {
        return withContext(Dispatchers.IO) {
            val requestHolder =
                RequestHolder<WithdrawResponse?>(
                    RequestHolder.RestMethod.POST,
                    "InstaPay withdraw",
                    "/api/driverapp/instapay/withdraw",
                    headers = WebApiConstants.defaultHeaders,
                    body = InstapayWithdrawRequest(amount, withdrawalFee),
                )

            // The message embeds the holder's string form, so whatever that prints ends up in the
            // log.
            AnalyticsController.log(
                "POST_instapay/withdraw",
                "ktorPerform: $requestHolder",
                AnalyticsController.LogLevel.INFO
            )

            // This block's last expression becomes the value of both withContext calls, so it is
            // what perform returns.
            withContext(NETWORK) {
                KtorApiClient.makeNetworkCall(
                    requestHolder,
                    null,
                ) { response ->
                    // A body that cannot be read yields null instead of an exception
                    runCatching {
                        // The type argument picks the deserializer used for the response body.
                        response.body<WithdrawResponse?>()
                    }.getOrNull()
                }
            }
        }
    }
}
