/*
 * Asks the web API for streak information: perform generates a UUID, posts the send onto the
 * connection's handler and returns the UUID before the request runs. ResponseClass reads the
 * response body as one string and maps it to a Streak using Gson.
 */
package com.ralvirex.driverapp.services.challenges

import com.ralvirex.driverapp.data.responce.incentives.Streak
import com.ralvirex.driverapp.services.WebAPIConnection
import com.google.gson.Gson
import java.util.UUID
import okhttp3.Response

class GetStreaks {

    fun perform(): UUID = UUID.randomUUID().also { uuid ->
        WebAPIConnection.webAPIConnection.postHandler.post {
            WebAPIConnection.send(
                WebAPIConnection.Holder.HolderBuilder(WebAPIConnection.REST_METHOD.GET)
                    .setName("Streak Info")
                    .setUUID(uuid)
                    .setPath("/api/driverapp/streakinfo")
                    .setHeaders(WebAPIConnection.getDefaultHeaders())
                    .setRetry(true)
                    .setResponseMethod(ResponseClass())
                    .build()
            )
        }
    }

    private class ResponseClass : WebAPIConnection.ResponseMethod {
        override fun doAfter(response: Response): Streak =
            Gson().fromJson(response.body!!.string(), Streak::class.java)
    }

}
