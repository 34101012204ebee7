/*
 * Fetches one driver sheet by numeric id from the driversheet2 endpoint, returning an ApiResponse
 * of SheetModel. perform follows the same path as the balance request: build a GET RequestHolder,
 * run it through KtorApiClient in the NETWORK context with a decoding lambda, log the response at
 * INFO, and return it.
 */
package com.ralvirex.driverapp.businesslogic.driversheets.services

import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.base.models.ApiResponse
import com.ralvirex.driverapp.businesslogic.base.models.RequestHolder
import com.ralvirex.driverapp.businesslogic.base.services.KtorApiClient
import com.ralvirex.driverapp.businesslogic.base.services.NETWORK
import com.ralvirex.driverapp.businesslogic.base.utils.WebApiConstants
import com.ralvirex.driverapp.businesslogic.driversheets.models.SheetModel
import io.ktor.client.call.body
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GetSheet {
    suspend fun perform(id: Int): ApiResponse<SheetModel> = withContext(Dispatchers.IO) {

        // The id goes into the query string as sheetId with no check, so zero or negative ids are
        // sent as they are.
        val apiRequest = RequestHolder<SheetModel>(
            query = "sheetId=$id",
            path = "/api/driverapp/driversheet2",
            headers = WebApiConstants.defaultHeaders,
            method = RequestHolder.RestMethod.GET,
            name = "Get Sheet"
        )

        val response = withContext(NETWORK) {
            KtorApiClient.makeNetworkCall(apiRequest, null) {
                it.call.body<SheetModel>()
            }
        }

        AnalyticsController.log("Get_driversheet2", "ktorPerform: $response", AnalyticsController.LogLevel.INFO)

        response
    }
}
