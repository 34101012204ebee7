/*
 * Reads little-endian primitives, strings and variable-length numbers in sequence from a byte
 * array, with one shared position that every read advances.
 */
package com.ralvirex.driverapp.businesslogic.base.datastructures

import com.ralvirex.driverapp.businesslogic.file.utils.getBoolean
import com.ralvirex.driverapp.businesslogic.file.utils.read7BitEncodedInt
import com.ralvirex.driverapp.businesslogic.file.utils.readString
import com.ralvirex.driverapp.businesslogic.locale.controllers.EncoderType
import com.ralvirex.driverapp.businesslogic.locale.controllers.EncodingController
import io.ktor.util.copy
import java.nio.ByteBuffer

class ByteReader(val data: ByteArray) {
    /**
     * ByteBuffer.wrap shares data, so later changes to the array show up in reads; the order is
     * fixed to little-endian.
     */
    private val buffer = ByteBuffer.wrap(data).order(java.nio.ByteOrder.LITTLE_ENDIAN)

    val size: Int
        get() = data.size
    /**
     * Setting pos rewinds or skips ahead for the next read; ByteBuffer rejects values below zero
     * or past the end with IllegalArgumentException.
     */
    var pos: Int
        get() = buffer.position()
        set(value) {
            buffer.position(value)
        }
    val hasRemaining: Boolean
        get() = buffer.hasRemaining()
    val remaining: Int
        get() = buffer.remaining()

    fun readUByte(): UByte {
        return buffer.get().toUByte()
    }

    fun readShort(): Short {
        return buffer.getShort()
    }

    fun readUShort(): UShort {
        return buffer.short.toUShort()
    }

    fun readInt(): Int {
        return buffer.int
    }

    fun readUInt(): UInt {
        return buffer.int.toUInt()
    }

    fun readULong(): ULong {
        return buffer.long.toULong()
    }

    fun readLong(): Long {
        return buffer.long
    }

    fun readFloat(): Float {
        return buffer.float
    }

    fun readDouble(): Double {
        return buffer.double
    }

    fun readBoolean(): Boolean {
        return buffer.getBoolean()
    }

    fun readString(): String {
        return buffer.readString()
    }

    /**
     * The high nibble of the first byte counts the bytes that follow, its low nibble starts the
     * value, and each following byte is shifted in big-endian: 0x21 0xAB 0xCD gives 0x1ABCD.
     */
    fun readCompressedLong(): Long {
        val firstByte = readUByte().toInt()

        var result = (firstByte and 0xF).toLong()
        val bytesToRead = firstByte shr 4

        repeat (bytesToRead) {
            result = (result shl 8) or (readUByte().toLong() and 0xFF.toLong())
        }

        return result
    }

    fun readCompressedInt(): Int {
        val number = buffer.read7BitEncodedInt()

        // Zigzag step: odd raw values map to negatives and even ones to non-negatives, so 3 gives
        // -2 and 4 gives 2.
        if (number and 1 != 0) {
            return -1 - (number ushr 1)
        } else {
            return number ushr 1
        }
    }

    fun readCompressedUInt(): UInt {
        return buffer.read7BitEncodedInt().toUInt()
    }

    fun readBytes(length: Int): ByteArray {
        // Negative lengths become 0 and lengths past the end are cut to what remains, so this
        // returns fewer bytes instead of throwing.
        val bytes = ByteArray(length.coerceAtLeast(0).coerceAtMost(buffer.remaining()))
        buffer.get(bytes)
        return bytes
    }

    fun readStringWithFixedLength(encoderType: EncoderType? = null): String {
        // A single length byte limits these strings to 255 bytes.
        val length = readUByte().toInt()
        val bytes = readBytes(length)
        return EncodingController.getString(bytes, encoderType)
    }
}
