/*
 * Fetches the list of office documents with a GET and turns the JSON array into an ArrayList of
 * DriverDocument. perform queues the send on webAPIConnection.postHandler with retry on and
 * returns the UUID that tags it. Unlike the single-document call, no id goes into the path.
 */
package com.ralvirex.driverapp.services

import com.ralvirex.driverapp.data.DriverDocument
import com.ralvirex.driverapp.services.WebAPIConnection.Companion.defaultHeaders
import com.ralvirex.driverapp.services.WebAPIConnection.Companion.send
import com.ralvirex.driverapp.services.WebAPIConnection.Companion.webAPIConnection
import com.ralvirex.driverapp.services.WebAPIConnection.Holder.HolderBuilder
import com.ralvirex.driverapp.services.WebAPIConnection.REST_METHOD
import com.ralvirex.driverapp.services.WebAPIConnection.ResponseMethod
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.Response
import java.util.ArrayList
import java.util.UUID
import kotlin.jvm.JvmStatic

object GetDriverDocuments {

    @JvmStatic
    fun perform(): UUID {
        val id = UUID.randomUUID()
        webAPIConnection.postHandler.post {
            send(
                HolderBuilder(REST_METHOD.GET).setName("officedocuments").setUUID(id)
                    .setPath("/api/driverapp/officedocuments").setHeaders(defaultHeaders)
                    .setRetry(true)
                    .setResponseMethod(ResponseClass()).build()
            )
        }
        return id
    }

    /**
     * Internal rather than private, so other code in the same module can reach this parser.
     */
    internal class ResponseClass : ResponseMethod {
        override fun doAfter(response: Response): ArrayList<DriverDocument> {
            // The anonymous TypeToken subclass keeps the generic element type for Gson, which a
            // plain ArrayList class literal would lose, so each element is built as a
            // DriverDocument.
            return Gson().fromJson(response.body?.string(),object : TypeToken<ArrayList<DriverDocument>>() {}.type)
        }
    }
}
