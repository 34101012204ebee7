/*
 * Fetches the streak leaderboard: perform tags the request with a fresh UUID, posts it to the
 * connection's handler so the send happens there, and returns that UUID immediately for matching
 * the reply. Retry is on, default headers are attached, and ResponseClass parses the body text
 * into a StreakLeaderboard through Gson.
 */
package com.ralvirex.driverapp.services.challenges

import com.ralvirex.driverapp.data.responce.incentives.StreakLeaderboard
import com.ralvirex.driverapp.services.WebAPIConnection
import com.google.gson.Gson
import java.util.UUID
import okhttp3.Response

class GetStreaksLeaderboard {

    fun perform(): UUID = UUID.randomUUID().also { uuid ->
        WebAPIConnection.webAPIConnection.postHandler.post {
            WebAPIConnection.send(
                WebAPIConnection.Holder.HolderBuilder(WebAPIConnection.REST_METHOD.GET)
                    .setName("Streak Leaderboard")
                    .setUUID(uuid)
                    .setPath("/api/driverapp/streakleaderboard")
                    .setHeaders(WebAPIConnection.getDefaultHeaders())
                    .setRetry(true)
                    .setResponseMethod(ResponseClass())
                    .build()
            )
        }
    }

    private class ResponseClass : WebAPIConnection.ResponseMethod {
        override fun doAfter(response: Response): StreakLeaderboard =
            Gson().fromJson(response.body!!.string(), StreakLeaderboard::class.java)
    }

}
