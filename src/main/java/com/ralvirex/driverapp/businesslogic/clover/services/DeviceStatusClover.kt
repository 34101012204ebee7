/*
 * Fetches a device's status over HTTPS in a background coroutine and passes the typed result to a
 * callback. perform builds a GET request for the status path, runs it against the host from
 * CloverRequest.cloverUrl() on port 443, and hands the resulting ApiResponse to onComplete.
 */
package com.ralvirex.driverapp.businesslogic.clover.services

import com.ralvirex.driverapp.businesslogic.base.models.ApiResponse
import com.ralvirex.driverapp.businesslogic.base.models.RequestHolder
import com.ralvirex.driverapp.businesslogic.base.models.RequestReAuthType
import com.ralvirex.driverapp.businesslogic.base.services.KtorApiClient
import com.ralvirex.driverapp.businesslogic.base.services.NETWORK
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.clover.cloverUrl
import com.ralvirex.driverapp.businesslogic.clover.models.CloverStatusResponse
import io.ktor.client.call.body
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object DeviceStatusClover {
    @JvmStatic
    fun perform(deviceId: String, podId: String, onComplete: (ApiResponse<CloverStatusResponse>) -> Unit) {
        // A new scope is created on each call, so onComplete runs on an IO-dispatched coroutine
        // rather than on the caller's thread.
        val scope = CoroutineScope(Dispatchers.IO)

        scope.launch {
            val requestHolder = CloverRequest.getHolder<CloverStatusResponse>(
                RequestHolder.RestMethod.GET,
                CloverRequest.HeaderType.GENERAL,
                url = "v1/device/status",
                uuid = null,
                body = null,
                deviceId = deviceId,
                podId = podId,
                name = "Clover Device Status",
                timeout = 30000L
            ).apply {
                // Tags the request with the CLOVER re-authentication type before it is sent.
                this.authType = RequestReAuthType.CLOVER
            }

            val address = ApiConfiguration.WebApiAddress(
                CloverRequest.cloverUrl(),
                443,
                ApiConfiguration.SCHEME.HTTPS
            )

            // The coroutine suspends here until the network call on the NETWORK dispatcher
            // finishes, so result is ready before onComplete.
            val result = withContext(NETWORK) {
                KtorApiClient.makeNetworkCall(requestHolder, address) {
                    // Decodes the response body into CloverStatusResponse, which makeNetworkCall
                    // returns wrapped in an ApiResponse.
                    it.call.body<CloverStatusResponse>()
                }
            }
            onComplete(result)
        }
    }
}
