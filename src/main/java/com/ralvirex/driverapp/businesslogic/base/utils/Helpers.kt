/*
 * Formats a Long timestamp as a date-time string with pattern yyyy-MM-dd'T'HH:mm:ss.
 */
package com.ralvirex.driverapp.businesslogic.base.utils

import com.ralvirex.driverapp.businesslogic.utils.format

object Helpers {

    fun formatGMTDate(date: Long): String {
        return date.format("yyyy-MM-dd'T'HH:mm:ss")
    }
}
