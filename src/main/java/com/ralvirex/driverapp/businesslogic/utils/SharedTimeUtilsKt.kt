/*
 * Turns epoch-millisecond values into text or Calendars, using the device's default time zone and
 * locale.
 */
@file:JvmName("SharedTimeUtilsKt")

package com.ralvirex.driverapp.businesslogic.utils

import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job
import com.ralvirex.driverapp.businesslogic.jobhistory.models.JobStage
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The default pattern gives local time with no zone offset, and each call builds a new
 * SimpleDateFormat.
 */
fun Long.format(format: String = "yyyy-MM-dd'T'HH:mm:ss"): String {
    val cal = Calendar.getInstance()
    cal.timeInMillis = this
    return SimpleDateFormat(format, Locale.getDefault()).format(cal.time)
}

/**
 * Each of these properties returns null when the instant is missing. Otherwise it builds a fresh
 * Calendar on every access, so changing that Calendar does not touch the job.
 */
val Job.scheduledPickupDate: Calendar?
    get() = getScheduledPickupInstant()?.let{ Calendar.getInstance().apply { this.time = Date(it) } }

val Job.actualPickupDate: Calendar?
    get() = getActualPickupInstant()?.let{ Calendar.getInstance().apply { this.time = Date(it) } }

val Job.completedDate: Calendar?
    get() = getCompletedInstant()?.let{ Calendar.getInstance().apply { this.time = Date(it) } }

val JobStage.completedDate: Calendar?
    get() = completedInstant?.let{ Calendar.getInstance().apply { this.time = Date(it) } }
