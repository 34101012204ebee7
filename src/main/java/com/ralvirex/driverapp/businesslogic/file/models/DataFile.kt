/*
 * Keeps an index of record start offsets for one record file and reads or appends records through
 * a PersistentFileStream. openRead must run before read, since read only uses the offsets
 * collected by that scan.
 */
package com.ralvirex.driverapp.businesslogic.file.models

class DataFile {
    companion object {
        const val FILE_SIZE_LIMIT = 32000
    }

    private val stream = PersistentFileStream()
    private val offsets = mutableListOf<Int>()
    val recordCount get() = offsets.size

    fun openRead(path: String, maxRecords: Int): Boolean {
        if (!stream.open(path)) return false
        var offset = 0
        while (true) {
            val (ok, start, next) = stream.findVariableSizeData(offset) ?: break
            if (!ok) break
            offsets.add(start)
            // Keeps a sliding window. With maxRecords 3 and five records, the first two offsets
            // are dropped, leaving indices 0 to 2 for the newest three.
            if (offsets.count() > maxRecords) offsets.removeAt(0)
            offset = next
        }
        return true
    }

    fun openWrite(path: String): Boolean {
        if (!stream.open(path)) return false
        // Returns false once the file has reached the limit, but the stream stays open.
        return stream.fileSize() < FILE_SIZE_LIMIT
    }

    fun close() {
        stream.close()
    }

    fun read(index: Int): ByteArray? {
        if (offsets.count() <= index) return null
        return try {
            stream.readVariableSizeData(offsets[index])
        } catch (ignored: Exception) {
            null
        }
    }

    fun append(data: ByteArray, size: Int): Boolean {
        if (!stream.isOpen()) return false
        val offset = stream.fileSize()
        try {
            stream.appendVariableSizeData(data, size)
            return true
        } catch (ignored: Exception) {
            // Roll back a partially written record
            try {
                stream.setLength(offset.toInt())
            } catch (ignored: Exception) {
            }
            return false
        }
    }
}
