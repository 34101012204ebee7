/*
 * Requests a Clover token from the driver app authorise endpoint and returns the body as a raw
 * string. A suspend form and a callback form both build the same RequestHolder with default
 * headers and hand it to KtorApiClient.makeNetworkCall inside the NETWORK context.
 */
package com.ralvirex.driverapp.businesslogic.clover.services

import com.ralvirex.driverapp.businesslogic.base.models.ApiResponse
import com.ralvirex.driverapp.businesslogic.base.models.RequestHolder
import com.ralvirex.driverapp.businesslogic.base.services.KtorApiClient
import com.ralvirex.driverapp.businesslogic.base.services.NETWORK
import com.ralvirex.driverapp.businesslogic.base.utils.WebApiConstants
import io.ktor.client.call.body
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object GetCloverToken {

    suspend fun perform(): ApiResponse<String> = withContext(Dispatchers.IO) {
        val holder = RequestHolder<String>(
            name = "Clover Token",
            path = "/api/driverapp/cloverauthorise",
            headers = WebApiConstants.defaultHeaders
        )

        withContext(NETWORK) {
            // The lambda decodes the response body as plain text, and makeNetworkCall's result is
            // returned as the ApiResponse.
            KtorApiClient.makeNetworkCall(holder, null) { response ->
                response.body<String>()
            }
        }
    }

    @JvmStatic
    fun perform(onComplete: (ApiResponse<String>) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            val holder = RequestHolder<String>(
                name = "Clover Token",
                path = "/api/driverapp/cloverauthorise",
                headers = WebApiConstants.defaultHeaders
            )

            // onComplete runs after withContext returns, so it executes on a Dispatchers.IO thread
            // rather than the caller's thread.
            onComplete(withContext(NETWORK) {
                KtorApiClient.makeNetworkCall(holder, null) { response ->
                    response.body<String>()
                }
            })
        }
    }

}
