/*
 * Requests the driver's editable licence fields and parses them into a GetLicensesResponse.
 * perform posts a retried GET with supportCustom=true onto the connection's handler and passes on
 * the caller's optional doAfter. The response method rewrites some field names in the raw JSON
 * before Gson reads it.
 */
package com.ralvirex.driverapp.services.licenses

import com.ralvirex.driverapp.data.responce.GetLicensesResponse
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.viewmodel.MainNetworkViewModel
import com.google.gson.Gson
import java.util.UUID
import okhttp3.Response

object GetDriverLicenses {
    /**
     * Returns the request id at once; doAfter is attached to the request with
     * setDoAfter rather than called here.
     */
    fun perform(doAfter: MainNetworkViewModel.DoAfterHolder<WebAPIConnection.ResponseObject>?): UUID =
        UUID.randomUUID().also { uuid ->
            WebAPIConnection.webAPIConnection.postHandler.post {
                WebAPIConnection.send(
                    WebAPIConnection.Holder.HolderBuilder(WebAPIConnection.REST_METHOD.GET)
                        .setName("Driver Details Editable Fields")
                        .setUUID(uuid)
                        .setPath(String.format("%sdetailslookup", "/api/driverapp/"))
                        .setHeaders(WebAPIConnection.getDefaultHeaders())
                        .setRetry(true)
                        .setQuery("supportCustom=true")
                        .setResponseMethod(DriverDetailsLookupResponseMethod())
                        .setDoAfter(doAfter)
                        .build()
                )
            }
        }

    class DriverDetailsLookupResponseMethod : WebAPIConnection.ResponseMethod {

        override fun doAfter(response: Response): GetLicensesResponse {
            // Plain text substitution renames keys so they match GetLicensesResponse. For example,
            // "CPCExpiryDate": becomes "CPCCardExpiryDate":. Every occurrence in the body is
            // replaced, including any inside values, before parsing.
            val responseString = response.body!!.string()
                .replace("CPCExpiryDate", "CPCCardExpiryDate")
                .replace("DBSExpiryDate", "DBSCertificateExpiryDate")
                .replace("DigitalTachographExpiryDate", "DigitalTachographCardExpiryDate")
                .replace("DriverLicence", "DriversLicense")
            return Gson().fromJson(responseString, GetLicensesResponse::class.java)
        }
    }
}
