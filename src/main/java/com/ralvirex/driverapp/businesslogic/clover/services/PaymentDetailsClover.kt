/*
 * Fetches the details of an external Clover payment with a GET request and hands the result to a
 * callback. perform returns at once and does the work in a coroutine. The coroutine builds a
 * request holder with payment headers, points it at the Clover host over HTTPS on port 443, makes
 * the call in the NETWORK context and then passes the ApiResponse to onComplete.
 */
package com.ralvirex.driverapp.businesslogic.clover.services

import com.ralvirex.driverapp.businesslogic.base.models.ApiResponse
import com.ralvirex.driverapp.businesslogic.base.models.RequestHolder
import com.ralvirex.driverapp.businesslogic.base.models.RequestReAuthType
import com.ralvirex.driverapp.businesslogic.base.services.KtorApiClient
import com.ralvirex.driverapp.businesslogic.base.services.NETWORK
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.clover.cloverUrl
import com.ralvirex.driverapp.businesslogic.clover.models.CloverPaymentCompleteResponse
import io.ktor.client.call.body
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object PaymentDetailsClover {
    @JvmStatic
    fun perform(deviceId: String,
                podId: String,
                uuid: String?,
                onComplete: ((ApiResponse<CloverPaymentCompleteResponse>) -> Unit)) {
        // Each call creates a new scope and returns no Job, so callers cannot cancel the request.
        CoroutineScope(Dispatchers.IO).launch {
            // The external payment path uses the UUID without dashes
            val url = "v1/payments/external/${uuid.toString().replace("-", "")}"
            val getReq = CloverRequest.getHolder<CloverPaymentCompleteResponse>(
                type = RequestHolder.RestMethod.GET,
                headerType = CloverRequest.HeaderType.PAYMENT,
                url = url,
                uuid = uuid,
                deviceId = deviceId,
                podId = podId,
                name = "Payment Details Clover").apply {
                authType = RequestReAuthType.CLOVER
            }

            val address = ApiConfiguration.WebApiAddress(
                CloverRequest.cloverUrl(),
                443,
                ApiConfiguration.SCHEME.HTTPS
            )

            val res = withContext(NETWORK) {
                // The lambda decodes the response body into CloverPaymentCompleteResponse.
                KtorApiClient.makeNetworkCall(getReq, address) { it.body<CloverPaymentCompleteResponse>() }
            }

            // This runs on the IO dispatcher, so UI callers must switch threads themselves.
            onComplete(res)
        }
    }
}
