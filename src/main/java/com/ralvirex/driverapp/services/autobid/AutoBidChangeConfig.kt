/*
 * Sends the driver's autobid settings to the server as a PUT of JSON, to the same path that
 * AutobidConfig reads, queued on the connection's post handler. perform returns a fresh UUID
 * straight away, before the request runs, so callers can match it to the later reply. Response
 * parses that reply back into an AutobidConfigResponse.
 */
package com.ralvirex.driverapp.services.autobid

import com.ralvirex.driverapp.data.responce.AutobidConfigResponse
import com.ralvirex.driverapp.data.responce.CapabilityConfigurationModel
import com.ralvirex.driverapp.services.WebAPIConnection
import com.google.gson.Gson
import java.io.IOException
import java.util.UUID

object AutoBidChangeConfig {
    fun perform(configEnabled: Boolean, radiiPerCap: Map<String, CapabilityConfigurationModel>, zones: List<Short>): UUID {
        val uuid = UUID.randomUUID()
        val response = AutobidConfigResponse()
        response.enabled = configEnabled
        response.radiiPerCapability = radiiPerCap
        response.preferredZones = zones
        // Serialisation happens inside the posted block, so the body reflects the map and list as
        // they are when the handler runs, not as they were when perform was called.
        WebAPIConnection.webAPIConnection.postHandler.post {
            WebAPIConnection.send(WebAPIConnection.Holder.HolderBuilder(WebAPIConnection.REST_METHOD.PUT)
                    .setName("Autobid Config")
                    .setUUID(uuid)
                    .setPath("/api/driverapp/AutobidDriverConfig")
                    .setHeaders(WebAPIConnection.getDefaultHeaders())
                    .setBody("application/json", Gson().toJson(response))
                    .setRetry(true)
                    .setResponseMethod(Response())
                    .build())
        }
        return uuid
    }

    private class Response : WebAPIConnection.ResponseMethod {
        @Throws(IOException::class)
        override fun doAfter(response: okhttp3.Response): AutobidConfigResponse {
            val jsonData = response.body?.string() ?: ""
            return Gson().fromJson(jsonData, AutobidConfigResponse::class.java)
        }
    }
}
