/*
 * Sends each Ktor transport log line to AnalyticsController under a fixed KtorApiClient tag.
 */
package com.ralvirex.driverapp.businesslogic.base.services

import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController

import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging

/** Ktor [Logging.Config] block: wires the body-level transport logger to [AnalyticsController]. */
private object KtorLoggingConfig : (Logging.Config) -> Unit {
    override fun invoke(install: Logging.Config) {
        install.logger = object : Logger {
            override fun log(message: String) {
                AnalyticsController.log("KtorApiClient", message)
            }
        }
        // BODY logs the request and response lines plus bodies but leaves headers out; ALL would
        // add them.
        install.level = LogLevel.BODY
    }
}
