/*
 * Downloads one office document, addressed by an Int id in the path, and yields its raw bytes.
 * perform queues a GET on webAPIConnection.postHandler with retry on and returns the request's
 * UUID. ResponseClass reads the whole body stream into a ByteArray with IOUtils, so the file is
 * held fully in memory.
 */
package com.ralvirex.driverapp.services

import com.ralvirex.driverapp.services.WebAPIConnection.Companion.defaultHeaders
import com.ralvirex.driverapp.services.WebAPIConnection.Companion.send
import com.ralvirex.driverapp.services.WebAPIConnection.Companion.webAPIConnection
import com.ralvirex.driverapp.services.WebAPIConnection.Holder.HolderBuilder
import com.ralvirex.driverapp.services.WebAPIConnection.REST_METHOD
import com.ralvirex.driverapp.services.WebAPIConnection.ResponseMethod
import okhttp3.Response
import org.apache.commonscopy.io.IOUtils
import java.util.UUID
import kotlin.jvm.JvmStatic

object GetDriverDocument {
    @JvmStatic
    fun perform(id: Int): UUID {
        val uuid = UUID.randomUUID()
        webAPIConnection.postHandler.post {
            val path = "/api/driverapp/officedocuments/${id}"
            send(
                HolderBuilder(REST_METHOD.GET)
                    .setName("Office Documents")
                    .setUUID(uuid)
                    .setPath(path)
                    .setHeaders(defaultHeaders)
                    .setRetry(true)
                    .setResponseMethod(ResponseClass()).build()
            )
        }
        return uuid
    }

    private class ResponseClass : ResponseMethod {
        override fun doAfter(response: Response): ByteArray {
            // body!! throws if there is no body; toByteArray reads the stream to its end before
            // returning.
            return IOUtils.toByteArray(response.body!!.byteStream())
        }
    }
}
