/*
 * Sends each log message either to BugseeController or to Napier, chosen per call by
 * ApiConfiguration.isBugsee; LogLevel is shared by both paths and carries the android.util.Log
 * priority.
 */
package com.ralvirex.driverapp.businesslogic.base.controllers

import android.util.Log
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import io.github.aakira.napier.Napier

object AnalyticsController {

    enum class LogLevel(val priority: Int) {
        VERBOSE(Log.VERBOSE),
        DEBUG(Log.DEBUG),
        INFO(Log.INFO),
        WARNING(Log.WARN),
        ERROR(Log.ERROR),
    }

    /**
     * From Java, JvmOverloads allows leaving out only level, which then defaults to INFO; tag
     * stays required because message after it has no default.
     */
    @JvmStatic
    @JvmOverloads
    fun log(tag: String? = "AnalyticsController", message: String, level: LogLevel = LogLevel.INFO) {
        if (ApiConfiguration.isBugsee) {
            BugseeController.log(tag, message, level)
        } else {
            when (level) {
                LogLevel.DEBUG -> Napier.d(message, tag = tag)
                LogLevel.INFO -> Napier.i(message, tag = tag)
                LogLevel.WARNING -> Napier.w(message, tag = tag)
                LogLevel.ERROR -> Napier.e(message, tag = tag)
                LogLevel.VERBOSE -> Napier.v(message, tag = tag)
            }
        }
    }
}
