/*
 * Fetches a new web API token by POSTing a URL-encoded form built from ApiConfiguration to the
 * Authenticate endpoint and decoding the reply as an AuthenticationResponse. perform does the
 * work, performAsync runs it in a coroutine and hands the result to a callback on the main thread,
 * and performSync blocks the calling thread until it finishes. A successful reply with error 0
 * stores its token in ApiConfiguration.webApiToken.
 */
package com.ralvirex.driverapp.businesslogic.base.controllers

import com.ralvirex.driverapp.businesslogic.base.models.ApiResponse
import com.ralvirex.driverapp.businesslogic.base.models.AuthenticationResponse
import com.ralvirex.driverapp.businesslogic.base.models.RequestHolder
import com.ralvirex.driverapp.businesslogic.base.models.RequestMediaType
import com.ralvirex.driverapp.businesslogic.base.services.KtorApiClient
import com.ralvirex.driverapp.businesslogic.base.services.NETWORK
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import io.ktor.client.statement.HttpResponse
import io.ktor.util.reflect.typeInfoImpl
import kotlin.reflect.javaType
import kotlin.reflect.typeOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

object Authenticate {

    @JvmStatic
    fun performAsync(onComplete: (AuthenticationResponse?) -> Unit) {
        // A fresh scope is made for each call; the callback is switched to Dispatchers.Main and
        // receives null on any failure.
        CoroutineScope(NETWORK).launch {
            val response = perform()
            withContext(Dispatchers.Main) {
                onComplete(response)
            }
        }
    }

    @JvmStatic
    fun performSync() = runBlocking {
        perform()
    }

    @OptIn(ExperimentalStdlibApi::class)
    suspend fun perform(): AuthenticationResponse? {
        AnalyticsController.log("lock", "ReAuth pre Lock")
        try {
            AnalyticsController.log("lock", "ReAuth post Lock")
            val body = getAuthBody()
            KtorApiClient.makeNetworkCall(
                RequestHolder(
                    method = RequestHolder.RestMethod.POST,
                    name = "Authenticate",
                    path = "/api/driverapp/Authenticate",
                    mediaType = RequestMediaType.URL_ENCODED,
                    body = body,
                    serverMediaType = "application/xml"
                ),
                null
            ) { response: HttpResponse ->
                // Deserialise the response body as an AuthenticationResponse
                val type = typeOf<AuthenticationResponse>()
                // A null body makes this non-null cast throw, which ends in the catch below and a
                // null result.
                response.call.bodyNullable(typeInfoImpl(type.javaType, AuthenticationResponse::class, type)) as AuthenticationResponse
            }.let {
                return when (it) {
                    is ApiResponse.Success -> {
                        AnalyticsController.log(KtorApiClient.TAG, "new token received")
                        // A non-zero error code returns the response as is and leaves the stored
                        // token unchanged; only error 0 replaces webApiToken.
                        if (it.data.error != 0) {
                            it.data
                        } else {
                            ApiConfiguration.webApiToken = it.data.token
                            it.data
                        }
                    }

                    is ApiResponse.Error -> {
                        AnalyticsController.log(KtorApiClient.TAG, it.message)
                        null
                    }
                }
            }
        } catch (e: Throwable) {
            AnalyticsController.log("Ktor", "exception occurred during re-auth -> ${e.message}", AnalyticsController.LogLevel.ERROR)
        }

        // Reached only after an exception, since both branches above return directly from perform.
        return null
    }


    /**
     * accountID takes precedence over driverPin, and a pin of -1 means no pin is sent; e.g. with
     * accountID null and driverPin 1234, "&DriverPin=1234" is appended to the shared
     * RequestVersion/MdtVersion/MdtId/SystemId fields.
     */
    private fun getAuthBody() = when {
        ApiConfiguration.accountID != null -> {
            "RequestVersion=2&MdtVersion=${ApiConfiguration.versionName}&MdtId=${ApiConfiguration.mdtId}&SystemId=${ApiConfiguration.systemId}&AccountID=${ApiConfiguration.accountID}"
        }

        ApiConfiguration.driverPin == -1 -> {
            "RequestVersion=2&MdtVersion=${ApiConfiguration.versionName}&MdtId=${ApiConfiguration.mdtId}&SystemId=${ApiConfiguration.systemId}"
        }

        else -> {
            "RequestVersion=2&MdtVersion=${ApiConfiguration.versionName}&MdtId=${ApiConfiguration.mdtId}&SystemId=${ApiConfiguration.systemId}&DriverPin=${ApiConfiguration.driverPin}"
        }
    }
}
