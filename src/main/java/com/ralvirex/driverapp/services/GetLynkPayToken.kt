/*
 * Obtains a third-party pay token and labels it with the purpose the caller asked for. perform
 * sends a GET with retry on through webAPIConnection.postHandler, passes the DoAfterHolder along
 * and returns the request's UUID. The LynkPayType is not part of the request but is carried into
 * ResponseClass. After Gson parses the body into a LynkPayToken, ResponseClass writes the type
 * onto it, so the caller can tell which flow the token belongs to.
 */
package com.ralvirex.driverapp.services

import com.ralvirex.driverapp.data.responce.LynkPayToken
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

object GetLynkPayToken {
    /**
     * The three values only tag the parsed token; the request sent is the same for each.
     */
    enum class LynkPayType{
        Menu,
        Driver,
        Passenger

    }

    fun perform(type: LynkPayType, doAfterHolder : MainNetworkViewModel.DoAfterHolder<ResponseObject>): UUID {
        val id = UUID.randomUUID()
        webAPIConnection.postHandler.post {
            send (
                HolderBuilder(REST_METHOD.GET).setName("Create Third Party Pay Token")
                    .setUUID(id)
                    .setPath("/api/driverapp/createthirdpartypaytoken")
                    .setHeaders(defaultHeaders)
                    .setRetry(true)
                    .setDoAfter(doAfterHolder)
                    .setResponseMethod(ResponseClass(type))
                    .build()
            )
        }
        return id
    }

    /**
     * A new instance is made on each perform call, so each request keeps its own type even when
     * calls overlap.
     */
    private class ResponseClass(private val type: LynkPayType) : ResponseMethod {
        override fun doAfter(response: Response): LynkPayToken {
            val payToken = Gson().fromJson(
                response.body!!.string(),
                LynkPayToken::class.java
            )
            // Overwrites whatever Gson put into type, so the caller's value always wins.
            payToken.type = type
            return payToken
        }
    }

}
