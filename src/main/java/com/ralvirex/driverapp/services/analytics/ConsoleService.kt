/*
 * Writes log messages and exception messages through MainApplication.log, and passes the tag only
 * when one is given.
 */
package com.ralvirex.driverapp.services.analytics

import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.controllers.AnalyticsController

class ConsoleService : AnalyticsController.GeneralLogService
{
    override fun log(message: String, tag: String?)
    {
        if (tag != null)
            MainApplication.log(tag, message)
        else
            MainApplication.log(message)
    }

    override fun logException(e: Exception)
    {
        // Only the exception's message is written, not its stack trace.
        MainApplication.log(e.message)
    }
}
