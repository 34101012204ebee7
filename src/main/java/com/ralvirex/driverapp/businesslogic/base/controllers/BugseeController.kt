/*
 * Mirrors each log call into the Bugsee SDK and Android logcat, converting
 * AnalyticsController.LogLevel to BugseeLogLevel for the former and using its priority for the
 * latter.
 */
package com.ralvirex.driverapp.businesslogic.base.controllers

import android.util.Log
import com.bugsee.library.Bugsee
import com.bugsee.library.events.BugseeLogLevel

object BugseeController {
    fun log(tag: String?, message: String, level: AnalyticsController.LogLevel) {
        val nativeLogLevel = when (level) {
            AnalyticsController.LogLevel.DEBUG -> BugseeLogLevel.Debug
            AnalyticsController.LogLevel.INFO -> BugseeLogLevel.Info
            AnalyticsController.LogLevel.WARNING -> BugseeLogLevel.Warning
            AnalyticsController.LogLevel.ERROR -> BugseeLogLevel.Error
            AnalyticsController.LogLevel.VERBOSE -> BugseeLogLevel.Verbose
        }
        // Bugsee gets tag and message joined into one string, so a null tag prints as "null :
        // message".
        Bugsee.log("$tag : $message", nativeLogLevel)
        Log.println(level.priority, tag, message)
    }
}
