/*
 * Parses a date string with the ISO parser first and falls back to the older pattern on any
 * exception. Null input, or a ParseException from the fallback, yields null.
 */
package com.ralvirex.driverapp.businesslogic

import java.text.ParseException
import java.util.Calendar

object SystemTimeExt {
    @JvmStatic
    fun parseDateToCalendar(dateStr: String?): Calendar? {
        if (dateStr == null) return null
        return try {
            val calendar = Calendar.getInstance()
            calendar.time = SystemTime.NEW_GHOST_DATE_FORMATTER.parseDateTime(dateStr).toDate()
            calendar
        } catch (e: Exception) {
            try {
                val calendar = Calendar.getInstance()
                calendar.time = SystemTime.OLD_GHOST_DATE_FORMAT.parse(dateStr)!!
                calendar
            } catch (ex: ParseException) {
                null
            }
        }
    }
}
