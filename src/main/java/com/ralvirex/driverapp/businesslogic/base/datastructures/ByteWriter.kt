/*
 * Appends primitives, strings and variable-length numbers to an in-memory buffer through a
 * DataOutputStream, and returns the bytes through closeAndRetrieve. byteOrder affects only
 * writeShort, writeInt and writeLong; writeULong, writeFloat and writeDouble stay big-endian, as
 * DataOutputStream writes them.
 */
package com.ralvirex.driverapp.businesslogic.base.datastructures

import com.ralvirex.driverapp.businesslogic.locale.controllers.EncoderType
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

class ByteWriter(private val byteOrder: ByteOrder = ByteOrder.LITTLE_ENDIAN) {
    private val outputStream = ByteArrayOutputStream()
    private val dos = DataOutputStream(outputStream)

    val size: Int
        get() = outputStream.size()

    /**
     * Flushes, copies out every byte written and closes the stream, so call it last.
     */
    fun closeAndRetrieve(): ByteArray {
        dos.use {
            it.flush()
            return outputStream.toByteArray()
        }
    }

    fun close() {
        dos.close()
    }

    fun writeByte(byte: Byte) {
        dos.write(byte.toInt())
    }

    fun writeBytes(byteArray: ByteArray) {
        dos.write(byteArray)
    }

    fun writeShort(short: Short) {
        // DataOutputStream always writes big-endian, so swapping the bytes first puts the low byte
        // first in the output.
        val value = if (byteOrder == ByteOrder.LITTLE_ENDIAN)
            java.lang.Short.reverseBytes(short).toInt()
        else
            short.toInt()

        dos.writeShort(value)
    }

    fun writeUShort(uShort: UShort) = writeShort(uShort.toShort())

    fun writeInt(int: Int) {
        val value = if (byteOrder == ByteOrder.LITTLE_ENDIAN)
            Integer.reverseBytes(int)
        else
            int

        dos.writeInt(value)
    }

    fun writeLong(long: Long) {
        val value = if (byteOrder == ByteOrder.LITTLE_ENDIAN)
            java.lang.Long.reverseBytes(long)
        else
            long

        dos.writeLong(value)
    }

    fun writeULong(uLong: ULong) {
        dos.writeLong(uLong.toLong())
    }

    fun writeCompressedLong(long: Long) {
        var temp = long.toULong()

        // Nine bytes cover the worst case: a negative long, taken as unsigned, needs eight full
        // bytes plus the count byte 0x80.
        val count = 9
        val bytesArray = ByteArray(count)
        var bytesCount = count - 1

        // Peels whole bytes off the low end, filling the array from the back, until at most one
        // nibble is left for the first byte; 0x1ABCD gives 0x21 0xAB 0xCD, the layout
        // readCompressedLong expects.
        while (temp > 0xFu) {
            bytesArray[bytesCount] = temp.toInt().toByte()
            temp = temp shr 8
            bytesCount--
        }

        // High nibble of the first byte holds the number of bytes that follow
        bytesArray[bytesCount] = (temp.toInt() or ((count - 1 - bytesCount) shl 4)).toByte()

        writeBytes(bytesArray.copyOfRange(bytesCount, bytesArray.size))
    }

    fun writeCompressedUInt(uInt: UInt) {
        TODO()
    }

    fun writeCompressedInt(int: Int) {
        TODO()
    }

    fun writeFloat(float: Float) {
        dos.writeFloat(float)
    }

    fun writeDouble(double: Double) {
        dos.writeDouble(double)
    }

    fun writeBoolean(boolean: Boolean) {
        dos.writeBoolean(boolean)
    }

    fun write7BitEncodedInt(value: Int) {
        var v = value
        // Sends 7 bits at a time, low bits first, with the top bit set on every byte except the
        // last: 300 becomes 0xAC 0x02.
        while (v >= 0x80) {
            val b = (v or 0x80).toByte()
            dos.write(b.toInt())
            v = v ushr 7
        }
        dos.write(v.toByte().toInt())
    }

    fun writeString(string: String) {
        // The length prefix counts UTF-8 bytes, not characters.
        val encodedString = string.toByteArray(Charsets.UTF_8)
        write7BitEncodedInt(encodedString.size)
        dos.write(encodedString)
    }

    fun writeStringWithFixedLength(encoderType: EncoderType) {
        TODO()
    }
}
