/*
 * Sends a cancel request to a Clover device without blocking the caller. It builds a POST holder
 * for "v1/device/cancel" with general headers and an empty JSON object body. It marks the holder
 * for Clover re-authentication and runs the call on the NETWORK context against the Clover host
 * over HTTPS. It then passes the resulting ApiResponse to onComplete.
 */
package com.ralvirex.driverapp.businesslogic.clover.services

import com.ralvirex.driverapp.businesslogic.base.models.ApiResponse
import com.ralvirex.driverapp.businesslogic.base.models.RequestHolder
import com.ralvirex.driverapp.businesslogic.base.models.RequestReAuthType
import com.ralvirex.driverapp.businesslogic.base.services.KtorApiClient
import com.ralvirex.driverapp.businesslogic.base.services.NETWORK
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.clover.cloverUrl
import io.ktor.client.call.body
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object CancelOperationClover {

    @JvmStatic
    fun perform(deviceId: String, podId: String, onComplete: (response: ApiResponse<Unit>) -> Unit) {
        // perform returns at once, and the work runs in a new scope on Dispatchers.IO, so
        // onComplete is called on an IO thread, not on the caller's thread.
        CoroutineScope(Dispatchers.IO).launch {
            // The GENERAL header type needs no uuid, but deviceId must be non-null or
            // generalHeader throws before any request is made. The final path becomes
            // "/connect/v1/device/cancel".
            val requestModel = CloverRequest.getHolder<Unit>(
                RequestHolder.RestMethod.POST,
                CloverRequest.HeaderType.GENERAL,
                "v1/device/cancel",
                uuid = null,
                deviceId = deviceId,
                podId = podId,
                name = "cancel",
                body = "{}"
            )
            requestModel.authType = RequestReAuthType.CLOVER
            val response = withContext(NETWORK) {
                KtorApiClient.makeNetworkCall(
                    requestHolder = requestModel,
                    apiAddress = ApiConfiguration.WebApiAddress(
                        CloverRequest.cloverUrl(),
                        CloverRequest.PORT,
                        ApiConfiguration.SCHEME.HTTPS
                    ),
                    getBody = { response ->
                        response.call.body<Unit>()
                    })
            }
            onComplete(response)
        }
    }
}
