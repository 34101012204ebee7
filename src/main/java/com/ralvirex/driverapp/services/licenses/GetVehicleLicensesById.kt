/*
 * Fetches the editable licence fields for one vehicle. perform posts a retried GET with
 * supportCustom=true to the connection's handler and returns its UUID at once. The response method
 * parses the body into the same GetLicensesResponse type that the driver lookup uses.
 */
package com.ralvirex.driverapp.services.licenses

import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.data.responce.GetLicensesResponse
import com.ralvirex.driverapp.services.WebAPIConnection
import com.google.gson.Gson
import java.util.UUID
import okhttp3.Response

object GetVehicleLicensesById {

    fun perform(vehicleId: Long): UUID = UUID.randomUUID().also { uuid ->
        WebAPIConnection.webAPIConnection.postHandler.post {

            // Older web API versions don't take the vehicle id in the path
            val url = if (ApiConfiguration.webApiVersion >= 78) "/api/driverapp/vehicledetailslookup/$vehicleId" else "/api/driverapp/vehicledetailslookup"

            WebAPIConnection.send(
                WebAPIConnection.Holder.HolderBuilder(WebAPIConnection.REST_METHOD.GET)
                    .setName("Vehicle Details Editable Fields")
                    .setUUID(uuid)
                    .setPath(url)
                    .setQuery("supportCustom=true")
                    .setHeaders(WebAPIConnection.getDefaultHeaders())
                    .setRetry(true)
                    .setResponseMethod(GetVehicleLicensesByIdResponseMethod())
                    .build()
            )
        }
    }

    /**
     * Unlike the driver lookup, no field names are rewritten before parsing.
     */
    private class GetVehicleLicensesByIdResponseMethod : WebAPIConnection.ResponseMethod {
        override fun doAfter(response: Response): GetLicensesResponse =
            Gson().fromJson(response.body!!.string(), GetLicensesResponse::class.java)
    }
}
