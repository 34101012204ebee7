/*
 * Extension helpers for kotlinx LocalDateTime, declared inside an object, so callers must import
 * them from the object or bring it into scope. Every conversion goes through the device's current
 * default time zone.
 */
package com.ralvirex.driverapp.businesslogic.utils

import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimePeriod
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Duration

object LocalDateTimeExtention {
    /**
     * The receiver is ignored, and the current wall-clock time is returned.
     */
    fun LocalDateTime.now() = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())

    // arithmetic is done on the instant in the system time zone
    operator fun LocalDateTime.plus(duration: Duration) = (toInstant(TimeZone.currentSystemDefault()) + duration).toLocalDateTime(TimeZone.currentSystemDefault())

    operator  fun LocalDateTime.minus(duration: Duration) = (toInstant(TimeZone.currentSystemDefault()) - duration).toLocalDateTime(TimeZone.currentSystemDefault())

    /**
     * Compares the fields directly, with no time zone involved.
     */
    infix fun LocalDateTime.isBefore(other: LocalDateTime) = this < other

    infix fun LocalDateTime.isAfter(other: LocalDateTime) = this > other

    /**
     * Adding a calendar period through the time zone keeps the wall-clock time across a
     * daylight-saving change, whereas plus(Duration) adds exact elapsed time.
     */
    fun LocalDateTime.plusDays(days: Int) = toInstant(TimeZone.currentSystemDefault()).plus(DateTimePeriod(days = days), TimeZone.currentSystemDefault()).toLocalDateTime(TimeZone.currentSystemDefault())

    fun LocalDateTime.minusDays(days: Int) = toInstant(TimeZone.currentSystemDefault()).minus(DateTimePeriod(days = days), TimeZone.currentSystemDefault()).toLocalDateTime(TimeZone.currentSystemDefault())
}
