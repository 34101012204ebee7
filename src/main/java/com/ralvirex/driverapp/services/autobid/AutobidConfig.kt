/*
 * Fetches the driver's autobid configuration with a queued, retried GET and returns the request
 * UUID at once, so the reply can be matched to it later. Response turns the JSON body into an
 * AutobidConfigResponse.
 */
package com.ralvirex.driverapp.services.autobid

import com.ralvirex.driverapp.data.responce.AutobidConfigResponse
import com.ralvirex.driverapp.services.WebAPIConnection
import com.google.gson.Gson
import java.io.IOException
import java.util.UUID

object AutobidConfig {
    fun perform(): UUID {
        val uuid = UUID.randomUUID()
        WebAPIConnection.webAPIConnection.postHandler.post {
            WebAPIConnection.send(WebAPIConnection.Holder.HolderBuilder(WebAPIConnection.REST_METHOD.GET)
                    .setName("Autobid Config")
                    .setUUID(uuid)
                    .setPath("/api/driverapp/AutobidDriverConfig")
                    .setHeaders(WebAPIConnection.getDefaultHeaders())
                    .setRetry(true)
                    .setResponseMethod(Response())
                    .build())
        }
        return uuid
    }

    private class Response : WebAPIConnection.ResponseMethod {
        @Throws(IOException::class)
        override fun doAfter(response: okhttp3.Response): AutobidConfigResponse {
            // A missing body is read as an empty string. Reading the body consumes it, so it can
            // be read only this once.
            val jsonData = response.body?.string() ?: ""
            return Gson().fromJson(jsonData, AutobidConfigResponse::class.java)
        }
    }
}
