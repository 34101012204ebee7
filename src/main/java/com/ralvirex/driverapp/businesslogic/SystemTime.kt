/*
 * Holds time constants, two date parsers and Calendar helpers that turn epoch milliseconds into
 * day starts, seconds into a day, or minutes into a week. The UTC helpers build their own UTC
 * Calendar, while getDayPart and the daylight helpers use the device's default zone.
 * minuteOfUTCWeek mixes the two by adding the default zone's DST amount to a UTC offset. Parsing
 * goes through SystemTimeExt, which reads both formatter fields here.
 */
package com.ralvirex.driverapp.businesslogic

import io.ktor.util.date.toDate
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.joda.time.format.DateTimeFormatter
import org.joda.time.format.ISODateTimeFormat

object SystemTime {
    const val DAYS_PER_WEEK = 7
    const val HOURS_PER_DAY = 24
    const val MINUTES_PER_HOUR = 60
    /**
     * A day has 1440 minutes, so MINUTES_PER_WEEK is 10080, which is the wrap limit in
     * minuteOfUTCWeek.
     */
    const val MINUTES_PER_DAY = HOURS_PER_DAY * MINUTES_PER_HOUR
    const val MINUTES_PER_WEEK = DAYS_PER_WEEK * MINUTES_PER_DAY

    /**
     * The pattern has no zone, so text is read in the default time zone.
     */
    val OLD_GHOST_DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
    val NEW_GHOST_DATE_FORMATTER: DateTimeFormatter = ISODateTimeFormat.dateTimeParser()

    val now
        get() = System.currentTimeMillis()

    /**
     * Uses Calendar numbering, from 1 for Sunday through 7 for Saturday, in the default zone.
     */
    val day
        get() = Calendar.getInstance()[Calendar.DAY_OF_WEEK]

    /**
     * Zeroes the time fields in the default zone, which gives that day's local midnight in epoch
     * ms.
     */
    fun getDayPart(timestamp: Long) : Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timestamp
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        return calendar.timeInMillis
    }

    fun parse(completedTime: String?): Long? {
        return SystemTimeExt.parseDateToCalendar(completedTime)?.timeInMillis
    }

    fun secondsFromUTCDayStart(epochMillis: Long) : Long {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        calendar.timeInMillis = epochMillis
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0

        // Example: 90,061,000 ms is one day plus 3,661,000 ms, so this returns 3661.
        return (epochMillis - calendar.timeInMillis)/1000
    }

    fun secondsFromDayStart(epochMillis: Long): Long {
        TODO("Not yet implemented")
    }

    fun getMinuteFromUTCTimestamp(millis : Long) : Short {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        val date = calendar.toDate(millis)

        return date.minutes.toShort()
    }

    /**
     * Returns minute from the start of the week
     *
     * @param dateTime unix date with milliseconds
     * @return minute of the week
     */
    fun minuteOfUTCWeek(dateTime: Long): Int {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        calendar.firstDayOfWeek = Calendar.SUNDAY
        calendar.timeInMillis = dateTime
        calendar[Calendar.DAY_OF_WEEK] = Calendar.SUNDAY
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        val startOfWeek = calendar.timeInMillis
        // Example: Monday 00:30 UTC is 1470 minutes after Sunday 00:00. If the default zone is in
        // DST with 3,600,000 ms savings, 60 more gives 1530, and a total at or above 10080 drops
        // back one week.
        var result = (dateTime - startOfWeek).toDuration(DurationUnit.MILLISECONDS).inWholeMinutes
        if (isDaylightSavings(dateTime)) {
            result += getDaylightSavings(dateTime).toDuration(DurationUnit.MILLISECONDS).inWholeMinutes
            if (result >= MINUTES_PER_WEEK) {
                result -= MINUTES_PER_WEEK
            }
        }

        return result.toInt()
    }

    fun isDaylightSavings(dateTime: Long): Boolean {
        val cal = Calendar.getInstance()
        cal.timeInMillis = dateTime
        val tz = cal.timeZone
        return tz.inDaylightTime(cal.time)
    }

    fun getDaylightSavings(dateTime: Long): Int {
        val cal = Calendar.getInstance()
        val tz = cal.timeZone
        return tz.dstSavings
    }
}
