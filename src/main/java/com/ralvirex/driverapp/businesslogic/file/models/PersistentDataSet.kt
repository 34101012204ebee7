/*
 * Presents the numbered files for baseName as one record set. The first path from FileHandler is
 * the current file, and the second is an older one whose records come first in read order.
 */
package com.ralvirex.driverapp.businesslogic.file.models

import com.ralvirex.driverapp.businesslogic.file.controllers.FileHandler

class PersistentDataSet(private val baseName: String) {
    private val file = DataFile()
    private val oldFile = DataFile()
    val recordCount get() = file.recordCount + oldFile.recordCount

    fun openRead(maxRecords: Int): Boolean {
        val paths = FileHandler.getFiles(baseName)
        if (paths.isEmpty()) return false
        if (!file.openRead(paths[0], maxRecords)) {
            return false
        }
        // The older file is opened only when the current one is short, and only for the shortfall.
        // With maxRecords 100 and 70 current records, it supplies its last 30. Later paths are
        // deleted.
        var next = if (file.recordCount < maxRecords && paths.count() > 1 &&
            oldFile.openRead(paths[1], maxRecords - file.recordCount)) 2 else 1
        while (next < paths.count()) {
            FileHandler.delete(paths[next])
            next += 1
        }
        return true
    }

    fun openWrite(): Boolean {
        var nextSuffix = 1
        val paths = FileHandler.getFiles(baseName)
        if (paths.isNotEmpty()) {
            if (file.openWrite(paths[0])) return true
            // A full current file leads to a new file with the next suffix, and the last listed
            // path is deleted.
            nextSuffix = FileHandler.fileSuffix(paths[0]) + 1
            if (paths.count() > 1) FileHandler.delete(paths.last())
        }
        val path = FileHandler.makePath(baseName, nextSuffix)
        return file.openWrite(path)
    }

    fun close() {
        file.close()
        oldFile.close()
    }

    fun append(data: ByteArray, size: Int): Boolean {
        return file.append(data, size)
    }

    fun read(index: Int): ByteArray {
        if (index < oldFile.recordCount) {
            return oldFile.read(index) ?: ByteArray(0)
        }
        return file.read(index - oldFile.recordCount) ?: ByteArray(0)
    }
}
