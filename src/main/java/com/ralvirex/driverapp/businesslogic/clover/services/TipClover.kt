/*
 * Asks a Clover device to collect a tip and hands the result to a callback. perform serialises the
 * total into a request body, wraps it in a holder with the device and pod identifiers, then runs
 * the call on the NETWORK context against the Clover host over HTTPS on port 443.
 */
package com.ralvirex.driverapp.businesslogic.clover.services

import com.ralvirex.driverapp.businesslogic.base.models.ApiResponse
import com.ralvirex.driverapp.businesslogic.base.models.RequestHolder
import com.ralvirex.driverapp.businesslogic.base.models.RequestReAuthType
import com.ralvirex.driverapp.businesslogic.base.services.KtorApiClient
import com.ralvirex.driverapp.businesslogic.base.services.NETWORK
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.clover.cloverUrl
import com.ralvirex.driverapp.businesslogic.clover.models.CloverTipResponse
import com.ralvirex.driverapp.businesslogic.clover.models.requests.CloverTipRequest

import io.ktor.client.call.body

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import kotlin.jvm.JvmStatic

object TipClover {
    @JvmStatic
    fun perform(deviceId: String, podId: String, total: Int, onComplete: (ApiResponse<CloverTipResponse>) -> Unit) {
        // perform returns at once; the response reaches the caller only through onComplete.
        CoroutineScope(Dispatchers.IO).launch {
            val info = CloverTipRequest()
            info.amount = total
            val requestHolder =
                CloverRequest.getHolder<CloverTipResponse>(
                    RequestHolder.RestMethod.POST,
                    CloverRequest.HeaderType.GENERAL,
                    url = "v1/device/read-tip",
                    null,
                    deviceId = deviceId,
                    podId = podId,
                    name = "Clover Tip",
                    body = Json.encodeToString(info),
                    requiresAuthentication = false,
                    // Tip entry waits on the customer at the device, so allow up to five minutes
                    300000L,
                )
            // Assigned after getHolder returns, so it replaces whatever reauth type the holder was
            // built with.
            requestHolder.authType = RequestReAuthType.CLOVER

            val address = ApiConfiguration.WebApiAddress(CloverRequest.cloverUrl(), 443, ApiConfiguration.SCHEME.HTTPS)
            val response = withContext(NETWORK) {
                // The lambda decodes the reply body as a CloverTipResponse.
                KtorApiClient.makeNetworkCall<CloverTipResponse>(requestHolder, address) { it.call.body() }
            }
            // Runs on a Dispatchers.IO thread, because withContext resumes in the launch context,
            // so UI updates here need their own thread switch.
            onComplete(response)
        }
    }
}
