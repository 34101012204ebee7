/*
 * Converts between Windows file time, counted in 100-nanosecond units, and epoch milliseconds
 * using a fixed offset.
 */
@file:JvmName("SystemTimeKt")

package com.ralvirex.driverapp.businesslogic

// it is in 100 nanoseconds units
fun Long.windowsFileTimeToEpochMillis(): Long {
    return (this - 116444736000000000L) / 10000
}

fun Long.toWindowsFileTime(): Long {
    return (this + 116444736000000000 / 10000) * 10000
}
