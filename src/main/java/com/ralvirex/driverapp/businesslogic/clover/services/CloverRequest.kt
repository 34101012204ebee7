/*
 * Builds and sends requests to Clover's connect API. getHolder prefixes the path with "/connect/",
 * chooses headers through HeaderFactory and turns a null body into an empty string. sendRequest
 * then tags the holder with CLOVER re-authentication and runs it through KtorApiClient on the
 * NETWORK context, against the Clover host on HTTPS port 443. It decodes the response body as T.
 */
package com.ralvirex.driverapp.businesslogic.clover.services

import com.ralvirex.driverapp.businesslogic.base.models.ApiResponse
import com.ralvirex.driverapp.businesslogic.base.models.RequestHolder
import com.ralvirex.driverapp.businesslogic.base.models.RequestReAuthType
import com.ralvirex.driverapp.businesslogic.base.services.KtorApiClient
import com.ralvirex.driverapp.businesslogic.base.services.NETWORK
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.clover.cloverUrl
import io.ktor.client.call.body
import kotlinx.coroutines.withContext

object CloverRequest {
    const val PORT = 443

    enum class HeaderType {
        GENERAL, PAYMENT
    }
    /**
     * A url such as "v1/device/cancel" yields "/connect/v1/device/cancel", so url should not start
     * with a slash. A null timeout is passed on unchanged.
     */
    internal fun <T> getHolder(
        type: RequestHolder.RestMethod,
        headerType: HeaderType?,
        url: String,
        uuid: String?,
        deviceId: String?,
        podId: String,
        name: String = "",
        body: String? = "",
        // RequestHolder carries no such flag: Clover calls authenticate through authType CLOVER.
        requiresAuthentication: Boolean = true,
        timeout: Long? = null
    ): RequestHolder<T> = RequestHolder(
        method = type,
        name = name,
        path = "/connect/$url",
        headers = HeaderFactory.getHeaders(
            type = headerType,
            uuid = uuid,
            deviceId = deviceId,
            podId = podId
        ),
        body = body ?: "",
        timeout = timeout,
    )

    /**
     * T is reified so that body<T>() can deserialize into the caller's concrete type. The authType
     * is set on the passed holder itself, which changes the caller's object.
     */
    internal suspend inline fun <reified T> sendRequest(
        request: RequestHolder<T>,
    ): ApiResponse<T> {
        request.authType = RequestReAuthType.CLOVER
        return withContext(NETWORK) {
            KtorApiClient.makeNetworkCall(request, ApiConfiguration.WebApiAddress(
                CloverRequest.cloverUrl(),
                PORT,
                ApiConfiguration.SCHEME.HTTPS
            ), { response ->
                response.call.body<T>()
            })
        }
    }


    object HeaderFactory {
        private const val CONTENT_TYPE =  "Content-Type"
        const val AUTH =  "Authorization"
        private const val IDEMPOTENCY_KEY = "Idempotency-Key"
        private const val DEVICE_ID = "X-Clover-Device-Id"
        private const val ACCEPT =  "Accept"
        const val BEARER = "Bearer "
        private const val POD_ID = "X-POS-Id"

        /**
         * A null type and GENERAL both produce general headers. Only PAYMENT adds the idempotency
         * key.
         */
        fun getHeaders(type: HeaderType?, uuid: String?, deviceId: String?, podId: String) =
            when (type) {
                HeaderType.PAYMENT -> paymentHeader(uuid, deviceId = deviceId, podId = podId)
                else -> generalHeader(deviceId = deviceId, podId = podId)
            }

        private fun paymentHeader(uuid: String?, deviceId: String?, podId: String): MutableMap<String, String> {
            // A PAYMENT request fails here with NullPointerException when uuid is missing, before
            // any network call, because uuid becomes the Idempotency-Key header value.
            if (uuid == null) throw NullPointerException("Need to provide uuid to clover request")
            return generalHeader(deviceId = deviceId, podId = podId).apply { put(IDEMPOTENCY_KEY, uuid) }
        }

        private fun generalHeader(deviceId: String?, podId: String): MutableMap<String, String> = mutableMapOf<String, String>().apply {
            // deviceId!! throws NullPointerException when it is null, so every request, general or
            // payment, needs a device id despite the nullable parameter type.
            put(DEVICE_ID, deviceId!!)
            put(POD_ID, podId)
            put(CONTENT_TYPE, "application/json")
            put(ACCEPT, "application/json")
        }
    }
}
