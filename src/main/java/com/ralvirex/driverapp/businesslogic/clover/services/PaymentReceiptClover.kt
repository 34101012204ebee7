/*
 * Asks Clover to print the receipt for a payment on a device, in the background, and reports the
 * result through a callback. perform builds a POST request holder, sends it through KtorApiClient
 * to the Clover address, and maps the reply to one Boolean.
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
import com.ralvirex.driverapp.businesslogic.clover.models.requests.CloverPrintRequest
import com.ralvirex.driverapp.businesslogic.randomUUID
import io.ktor.client.call.body
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object PaymentReceiptClover {
    @JvmStatic
    fun perform(deviceId: String, podId: String, paymentId: String, onComplete: (Boolean) -> Unit) {
        // perform returns at once; the request runs in a new IO scope that is not kept, so the
        // caller only hears back through onComplete.
        CoroutineScope(Dispatchers.IO).launch {

            val endPoint = "v1/payments/$paymentId/receipt"
            // The request body names PRINT as the delivery option for this receipt endpoint.
            val cloverPrintRequest = CloverPrintRequest(CloverPrintRequest.DeliveryOption("PRINT"))

            val holder = CloverRequest.getHolder<CloverPrintErrorResponse?>(
                RequestHolder.RestMethod.POST, CloverRequest.HeaderType.GENERAL, endPoint,
                randomUUID(), deviceId, podId, "Clover Payment Receipt", Json.encodeToString(cloverPrintRequest), false
            )


            // Set on the holder before makeNetworkCall so the call carries the Clover re-auth
            // type.
            holder.authType = RequestReAuthType.CLOVER

            val address = ApiConfiguration.WebApiAddress(CloverRequest.cloverUrl(), 443, ApiConfiguration.SCHEME.HTTPS)
            val apiResponse = withContext(NETWORK) {
                KtorApiClient.makeNetworkCall(holder, address) { response ->
                    // An unreadable body is treated as no print error response
                    try {
                        response.body<CloverPrintErrorResponse?>()
                    } catch (e: Throwable) {
                        null
                    }
                }
            }

            // The callback gets true on failure: an Error, or a Success whose print job status is
            // ERROR. A Success with a null (unreadable) body gives false. onComplete runs on an IO
            // thread, not the main thread.
            onComplete.invoke(apiResponse is ApiResponse.Error || apiResponse is ApiResponse.Success && apiResponse.data is CloverPrintErrorResponse && apiResponse.data.printJobStatus == CloverPrintErrorResponse.PrintStatus.ERROR)
        }
    }
}
