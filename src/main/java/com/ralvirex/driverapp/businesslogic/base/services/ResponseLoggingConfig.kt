/*
 * Hooks a response observer that writes two analytics entries per response: the body as text, then
 * the time between the request and response timestamps.
 */
package com.ralvirex.driverapp.businesslogic.base.services

import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController

import io.ktor.client.plugins.observer.ResponseObserver
import io.ktor.client.statement.bodyAsText

/** Ktor [ResponseObserver.Config] block: logs the response body and the time the request took. */
internal object ResponseLoggingConfig : (ResponseObserver.Config) -> Unit {
    override fun invoke(install: ResponseObserver.Config) {
        install.onResponse { response ->
            AnalyticsController.log(
                "KtorApiClient",
                "response received -> " + response.bodyAsText(),
            )
            // Timestamps are in milliseconds, so a request at 1000 and a response at 1350 log
            // "request took -> 350ms".
            AnalyticsController.log(
                KtorApiClient.TAG,
                "request took -> " + (response.responseTime.timestamp - response.requestTime.timestamp) + "ms",
            )
        }
    }
}
