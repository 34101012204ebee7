/*
 * Appends values to a byte list for message building: integers go low byte first, and strings go
 * as a one-byte length followed by their encoded bytes.
 */
package com.ralvirex.driverapp.businesslogic.utils

import com.ralvirex.driverapp.businesslogic.locale.controllers.EncodingController

fun MutableList<Byte>.writeInt(value: Int) {
    add((value and 0xFF).toByte())
    add(((value shr 8) and 0xFF).toByte())
    add(((value shr 16) and 0xFF).toByte())
    add(((value shr 24) and 0xFF).toByte())
}

fun MutableList<Byte>.writeByte(value: Byte) {
    add(value)
}

/**
 * Writes only the low 16 bits and drops any higher bits.
 */
fun MutableList<Byte>.writeShort(value: Int) {
    add((value and 0xFF).toByte())
    add(((value shr 8) and 0xFF).toByte())
}

fun MutableList<Byte>.addString(value: String){
    val sBytes = EncodingController.getBytes(value)
    // first byte is length, up to 255
    this.add(sBytes.size.toByte())
    this.addAll(sBytes.toList())
}

fun MutableList<Byte>.addLittleEndian(value: Int, bytes: Int) {
    var v = value
    // For example, value 0x1234 with bytes set to 3 gives 34 12 00.
    for(i in 0 until bytes) {
        val b = v and 0xFF
        this.add(b.toByte())
        v = v shr 8
    }
}
