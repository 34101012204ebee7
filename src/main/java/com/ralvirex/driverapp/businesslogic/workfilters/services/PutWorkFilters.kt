/*
 * Sends the driver's work filter settings to the server as a PUT and reports the result through a
 * callback. perform wraps the capability list and outside-bid-radius flag in a WorkFilter,
 * serializes it to JSON and builds a RequestHolder, then runs the Ktor call on a new IO coroutine,
 * so perform returns before the request finishes.
 */
package com.ralvirex.driverapp.businesslogic.workfilters.services

import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.base.models.ApiResponse
import com.ralvirex.driverapp.businesslogic.base.models.RequestHolder
import com.ralvirex.driverapp.businesslogic.base.services.KtorApiClient
import com.ralvirex.driverapp.businesslogic.base.services.NETWORK
import com.ralvirex.driverapp.businesslogic.base.utils.WebApiConstants
import com.ralvirex.driverapp.businesslogic.workfilters.models.CapabilitiesModel
import com.ralvirex.driverapp.businesslogic.workfilters.models.WorkFilter
import io.ktor.client.call.body
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class PutWorkFilters() {

    fun perform(capabilities: List<CapabilitiesModel>, showBookingsOutsideBidRadius: Boolean, onComplete: (ApiResponse<String>) -> Unit)
    {

        val endpoint = "/api/driverapp/WorkFilter"

        val work_filter = WorkFilter(
            work_filter_capabilities = capabilities,
            show_bookings_outside_bid_radius = showBookingsOutsideBidRadius,
        )

        val body = Json.encodeToString(work_filter)

        val putRequest: RequestHolder<String> =
            RequestHolder(
                method = RequestHolder.RestMethod.PUT,
                name = "Put Capabilities",
                path = endpoint,
                headers = WebApiConstants.defaultHeaders,
                body = body
            )

        // perform put request
        CoroutineScope(Dispatchers.IO).launch {
            val response = withContext(NETWORK) {
                // The response body is read as a raw String.
                KtorApiClient.makeNetworkCall(putRequest, null) { response ->
                    response.body<String>()
                }
            }
            // The callback runs on an IO dispatcher thread, not the main thread, so UI callers
            // must switch threads themselves.
            onComplete(response)
            // Logging comes after the callback, so it is skipped if onComplete throws.
            AnalyticsController.log("Put_WorkFilter", "ktorPerform: $response", AnalyticsController.LogLevel.INFO)
        }
    }
}
