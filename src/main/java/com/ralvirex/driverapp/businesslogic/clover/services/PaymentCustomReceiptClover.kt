/*
 * Sends a list of receipt text lines to a Clover device as a custom print job and reports the
 * outcome through a callback. perform builds a POST holder with CloverRequest.getHolder, sends it
 * through KtorApiClient on the NETWORK context, and reduces the ApiResponse to one failure flag.
 */
package com.ralvirex.driverapp.businesslogic.clover.services

import com.ralvirex.driverapp.businesslogic.base.models.ApiResponse
import com.ralvirex.driverapp.businesslogic.base.models.RequestHolder
import com.ralvirex.driverapp.businesslogic.base.models.RequestReAuthType
import com.ralvirex.driverapp.businesslogic.base.services.KtorApiClient
import com.ralvirex.driverapp.businesslogic.base.services.NETWORK
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.clover.cloverUrl
import com.ralvirex.driverapp.businesslogic.clover.models.CloverPrintErrorResponse
import com.ralvirex.driverapp.businesslogic.clover.models.CloverStatusResponse
import com.ralvirex.driverapp.businesslogic.clover.models.requests.CloverCustomPrintRequest
import com.ralvirex.driverapp.businesslogic.randomUUID

import io.ktor.client.call.body

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object PaymentCustomReceiptClover {
    // onComplete receives true when the print request failed
    @JvmStatic
    fun perform(deviceId: String, podId: String, receipt: List<String>, onComplete: (Boolean) -> Unit) {
        // A new scope per call lets perform return at once, with the job tied to no caller
        // lifecycle. After withContext the coroutine resumes on Dispatchers.IO, so onComplete runs
        // there and not on the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            // Each list entry becomes one element of the array in the JSON body, in order. An
            // empty list still sends a request.
            val printRequest = CloverCustomPrintRequest(receipt.toTypedArray())
            val requestHolder = CloverRequest.getHolder<CloverStatusResponse>(
                type = RequestHolder.RestMethod.POST,
                headerType = CloverRequest.HeaderType.GENERAL,
                url = "v1/device/print/text",
                uuid = randomUUID(),
                deviceId = deviceId,
                podId = podId,
                name = "Clover Print Custom Receipt",
                body = Json.encodeToString<CloverCustomPrintRequest>(printRequest),
                requiresAuthentication = false
            )

            requestHolder.authType = RequestReAuthType.CLOVER
            // The host comes from CloverRequest.cloverUrl(), and the scheme is always HTTPS on
            // port 443.
            val serverAddress = ApiConfiguration.WebApiAddress(CloverRequest.cloverUrl(), 443, ApiConfiguration.SCHEME.HTTPS)
            val receivedResult = withContext(NETWORK) {
                KtorApiClient.makeNetworkCall(requestHolder, serverAddress) { response ->
                    response.body<CloverStatusResponse>()
                }
            }

            // An Error result counts as failure. A Success counts as failure only when its data is
            // a CloverPrintErrorResponse whose printJobStatus is ERROR. Any other payload counts
            // as success.
            val error = receivedResult is ApiResponse.Error
                    || (receivedResult is ApiResponse.Success<*>
                    && (receivedResult.data as? CloverPrintErrorResponse)?.printJobStatus == CloverPrintErrorResponse.PrintStatus.ERROR)
            onComplete(error)
        }
    }
}
