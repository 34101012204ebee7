package com.ralvirex.driverapp.businesslogic.utils

/**
 * Support Kotlin like utility conversions of hexadecimal to byte array.
 */
fun String.decodeHex(): ByteArray {
    check(length % 2 == 0) { "Must have an even length" }

    return chunked(2)
        .map { it.toInt(16).toByte() }
        .toByteArray()
}

fun ByteArray.toHex(separator: String = "") =
    separator.let {
        joinToString(separator = it) { eachByte -> eachByte.toHex() }
    }

fun Byte.toHex() = toInt().and(0xFF).toString(16).padStart(2, '0')

fun Long.toHex() = toString(16).padStart(16, '0')

fun ByteArray.reverseEndian(): ByteArray {
    val reversedBytes = ByteArray(this.size)
    for (i in this.indices) {
        reversedBytes[i] = this[this.size - i - 1]
    }
    return reversedBytes
}

/**
 * Compresses an unsigned long into a header byte, holding the number of following bytes in its high 4 bits
 * and the top value bits in its low 4 bits, followed by the remaining value bytes big-endian.
 */
fun compressInt64(valueToCompress: Long): ByteArray {
    var convertedValue = valueToCompress.toULong()
    val result = mutableListOf<Byte>()

    var numberOfBytes = 0
    while (convertedValue > 0xFu) {
        result.add(0, convertedValue.toByte())
        convertedValue = convertedValue shr 8
        numberOfBytes++
    }
    result.add(0, (((numberOfBytes shl 4) and 0xF0) or (convertedValue.toInt() and 0xF)).toByte())
    return result.toByteArray()
}

/**
 * Converts an Int to a ByteArray.
 */
fun Int.toByteArray() = byteArrayOf(
    ((this shr 24) and 0xFF).toByte(),
    ((this shr 16) and 0xFF).toByte(),
    ((this shr 8) and 0xFF).toByte(),
    (this and 0xFF).toByte()
)
