/*
 * Accepts or rejects one driver document by queuing a PUT whose JSON body carries the id and the
 * boolean, then returns a fresh UUID straight away. ResponseClass turns the reply into its raw
 * body text.
 */
package com.ralvirex.driverapp.services

import com.ralvirex.driverapp.data.requests.DriverDocumentActionRequest
import okhttp3.Response
import java.util.UUID

object ActionDriverDocument {
    fun perform(id : Int, action : Boolean) : UUID
    {
        val mUUID = UUID.randomUUID()

        val body = DriverDocumentActionRequest()
        body.id = id
        body.accepted = action

        // This only queues the send on the handler, so perform returns before the request goes
        // out; the same UUID is set on the request and returned.
        WebAPIConnection.webAPIConnection.postHandler.post {
            WebAPIConnection.send(
                WebAPIConnection.Holder.HolderBuilder(WebAPIConnection.REST_METHOD.PUT)
                    .setName("officedocuments")
                    .setUUID(mUUID)
                    .setPath("/api/driverapp/officedocuments/")
                    .setBody("application/json", body.toJsonString())
                    .setHeaders(WebAPIConnection.getDefaultHeaders())
                    .setRetry(true)
                    .setResponseMethod(ResponseClass())
                    .build()
            )
        }

        return mUUID
    }


    private class ResponseClass() : WebAPIConnection.ResponseMethod {
        override fun doAfter(response: Response): String {
            return response.body!!.string()
        }

    }

}
