/*
 * Adds ByteBuffer readers for a length-prefixed UTF-8 string, a base-128 integer, a boolean byte
 * and a clamped byte read, plus a dash-separated hex formatter.
 */
package com.ralvirex.driverapp.businesslogic.file.utils

import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import java.io.IOException
import java.nio.ByteBuffer
import kotlin.experimental.and

const val INVALID_SHIFT = 35

fun ByteBuffer.moveToByteArray(): ByteArray {
    val buffer = ByteArray(remaining())
    get(buffer)
    return buffer
}

fun ByteBuffer.readString(): String {
    val stringLength: Int = read7BitEncodedInt()
    if (stringLength < 0) {
        throw IOException("Invalid string length: $stringLength")
    }
    if (stringLength == 0) {
        return ""
    }
    val buffer = ByteArray(stringLength)
    this.get(buffer, 0, stringLength)
    return String(buffer, charset("UTF-8"))
}

fun ByteBuffer.safeGet(count: Int): ByteArray {
    // Clamps the request to 0..remaining, so asking for 10 bytes with 4 left returns 4 instead of
    // throwing. The log line runs on every call.
    val bytesToRead = count.coerceAtLeast(0).coerceAtMost(this.remaining())
    val buffer = ByteArray(bytesToRead)
    this.get(buffer)
    AnalyticsController.log("ByteBufferExt", "Tried to read $count bytes, actually read $bytesToRead");
    return buffer
}

// Little-endian base-128 integer, at most five bytes
fun ByteBuffer.read7BitEncodedInt(): Int {
    var accumulator = 0
    var shift = 0
    do {
        // Shift reaches 35 only after five bytes in a row had the continuation bit set.
        if (shift == INVALID_SHIFT) {
            throw Exception("Format_Bad7BitInt32")
        }
        val currentByte = this.get()
        // Each byte adds seven bits, starting from the lowest. For example, 0xAC 0x02 gives 0x2C +
        // (2 shl 7) = 300.
        accumulator = accumulator or ((currentByte and 0x7F).toInt() shl shift)
        shift += 7
    } while (currentByte and 0x80.toByte() != 0.toByte())
    return accumulator
}

fun ByteBuffer.getBoolean(): Boolean = this.get() != 0.toByte()

fun ByteArray.toHexString(): String {
    return joinToString(separator = "-") { "%02x".format(it) }
}
