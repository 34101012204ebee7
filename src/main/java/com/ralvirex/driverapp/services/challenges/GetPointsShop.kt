/*
 * Queues a GET of the point shop onto the shared connection's post handler and hands back a new
 * UUID right away, which the caller can use to pick out this request's result later. The request
 * is named, retried and given ResponseClass, which turns the JSON body into a PointShop with Gson.
 */
package com.ralvirex.driverapp.services.challenges

import com.ralvirex.driverapp.data.responce.incentives.PointShop
import com.ralvirex.driverapp.services.WebAPIConnection
import com.google.gson.Gson
import java.util.UUID
import okhttp3.Response

class GetPointsShop {

    fun perform(): UUID = UUID.randomUUID().also { uuid ->
        WebAPIConnection.webAPIConnection.postHandler.post {
            WebAPIConnection.send(
                WebAPIConnection.Holder.HolderBuilder(WebAPIConnection.REST_METHOD.GET)
                    .setName("Point Shop")
                    .setUUID(uuid)
                    .setPath("/api/driverapp/pointShop")
                    .setHeaders(WebAPIConnection.getDefaultHeaders())
                    .setRetry(true)
                    .setResponseMethod(ResponseClass())
                    .build()
            )
        }
    }

    private class ResponseClass : WebAPIConnection.ResponseMethod {
        override fun doAfter(response: Response): PointShop =
            Gson().fromJson(response.body!!.string(), PointShop::class.java)
    }

}
