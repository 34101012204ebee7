/*
 * Wraps a read-write RandomAccessFile that holds marker-delimited records. findVariableSizeData
 * returns offsets pointing just past each marker, at the length bytes. That is where
 * readVariableSizeData starts reading, so the two must agree on this position.
 */
package com.ralvirex.driverapp.businesslogic.file.models

import java.io.File
import java.io.RandomAccessFile

class PersistentFileStream {
    companion object {
        const val SOH: Byte = 1
    }

    private var stream: RandomAccessFile? = null
    private var path: String? = null

    fun isOpen(): Boolean {
        return stream != null
    }

    fun open(path: String): Boolean {
        close()
        this.path = path
        try {
            this.stream = RandomAccessFile(File(path), "rw")
            return isOpen()
        } catch (ignored: Exception) {
        }
        return false
    }

    fun close() {
        stream?.close()
        stream = null
    }

    fun fileSize(): Long {
        return stream?.length() ?: 0L
    }

    fun read(offset: Int, length: Int): ByteArray? {
        val stream = this.stream ?: return null
        // An offset at or past the end gives null. A short read still returns the full-size
        // buffer, with zeros after the bytes actually read.
        if (offset.toLong() >= stream.length()) return null
        stream.seek(offset.toLong())
        val buffer = ByteArray(length)
        val bytesRead = stream.read(buffer, 0, length)
        if (bytesRead <= 0) return null
        return buffer
    }

    fun write(offset: Int, data: ByteArray, length: Int) {
        stream?.seek(offset.toLong())
        stream?.write(data, 0, length)
    }

    fun setLength(length: Int) {
        stream?.setLength(length.toLong())
    }

    fun findVariableSizeData(offset: Int): Triple<Boolean, Int, Int>? {
        val stream = this.stream ?: return null
        if (offset.toLong() >= fileSize()) return null
        stream.seek(offset.toLong())
        var b = stream.read()
        while (b >= 0) {
            // Bytes before a marker are skipped, so stray data between records does not stop the
            // scan.
            if (b == SOH.toInt()) {
                val pos = stream.filePointer.toInt()
                val len1 = stream.read()
                val len2 = stream.read()
                return if (len1 >= 0 && len2 >= 0) {
                    // The third value is the offset after this record. A marker at 10 gives pos
                    // 11, and length bytes 0x01 0x02 give 11 + 2 + 258 = 271. A cut-off length
                    // returns null, which ends the caller's scan.
                    Triple(true, pos, pos + 2 + ((len1 shl 8) + len2))
                } else {
                    null
                }
            }
            b = stream.read()
        }
        return null
    }

    // Record layout: SOH, two-byte big-endian length, then the data
    fun appendVariableSizeData(data: ByteArray, size: Int) {
        this.stream?.let {
            it.seek(it.length())
            it.writeByte(SOH.toInt())
            // Only sizes up to 65535 fit in the two length bytes, since writeByte keeps just the
            // low eight bits of each value.
            it.writeByte(size shr 8)
            it.writeByte(size)
            it.write(data, 0, size)
        }
    }

    fun readVariableSizeData(offset: Int): ByteArray? {
        val stream = this.stream ?: return null
        stream.seek(offset.toLong())
        val length1 = stream.read()
        val length2 = stream.read()
        if (length1 < 0 || length2 < 0) return null
        val length = (length1 shl 8) + length2
        val buffer = ByteArray(length)
        val bytesRead = stream.read(buffer, 0, length)
        // A record cut short by end of file yields null rather than partial data. A zero length
        // also yields null, because read then returns 0.
        if (bytesRead <= 0 || bytesRead < length) return null
        return buffer
    }
}
