/*
 * Fetches the details of a follow-on booking as a Job by POSTing a FobDetails body to
 * followonbooking/details. perform serializes the FobDetails with Gson inside the postHandler
 * block and tags the request with the UUID it returns. It passes the caller's DoAfterHolder on so
 * the parsed Job can be delivered to it. Retry is off for this request.
 */
package com.ralvirex.driverapp.services

import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job
import com.ralvirex.driverapp.data.requests.FobDetails
import com.ralvirex.driverapp.services.WebAPIConnection.Companion.defaultHeaders
import com.ralvirex.driverapp.services.WebAPIConnection.Companion.send
import com.ralvirex.driverapp.services.WebAPIConnection.Companion.webAPIConnection
import com.ralvirex.driverapp.services.WebAPIConnection.Holder.HolderBuilder
import com.ralvirex.driverapp.services.WebAPIConnection.REST_METHOD
import com.ralvirex.driverapp.services.WebAPIConnection.ResponseMethod
import com.ralvirex.driverapp.services.WebAPIConnection.ResponseObject
import com.ralvirex.driverapp.viewmodel.MainNetworkViewModel
import com.google.gson.Gson
import okhttp3.Response
import java.util.UUID
import kotlin.jvm.JvmStatic

object GetFOBDetails {

    @JvmStatic
    fun perform(bookingID: Long, doAfter : MainNetworkViewModel.DoAfterHolder<ResponseObject>): UUID {
        val id = UUID.randomUUID()
        webAPIConnection.postHandler.post {
            // The first argument is always Integer.MAX_VALUE here; only the booking id changes
            // between calls.
            val fob = FobDetails(Integer.MAX_VALUE, bookingID)
            // Serialized with Gson directly rather than through a toJsonString helper, so by
            // default the FobDetails field names become the JSON keys.
            val json = Gson().toJson(fob)
            send (
                HolderBuilder(REST_METHOD.POST).setName("Post FOB Details")
                    .setUUID(id)
                    .setPath("/api/driverapp/followonbooking/details")
                    .setHeaders(defaultHeaders)
                    .setBody("application/json",json)
                    .setRetry(false)
                    .setDoAfter(doAfter)
                    .setResponseMethod(ResponseClass())
                    .build()
            )

        }
        return id
    }

    private class ResponseClass : ResponseMethod {
        /**
         * body!! throws when the body is missing; otherwise Gson maps the JSON onto a Job.
         */
        override fun doAfter(response: Response): Job {
            return Gson().fromJson(
                response.body!!.string(),
                Job::class.java
            )
        }
    }

}
