package com.ralvirex.driverapp.businesslogic.file.controllers

import com.ralvirex.driverapp.businesslogic.base.services.CrcService
import com.ralvirex.driverapp.businesslogic.storage.getBaseDirectory
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okio.buffer
import okio.sink
import okio.source
import java.io.File

/**
 * Object for writing, reading and deleting files from the filesystem
 */
object FileHandler {

    /**
     * Mutex object to ensure that multiple operations can be handled atomically
     */
    private val fileMutex: Mutex = Mutex()

    /**
     * Reads a binary file checking its checksum is valid and returns the contents of the file with the CRC removed
     *
     * @param name - Name of the file to read
     * @param useUpdateFolder - flag for using update directory instead of data
     * @return - Binary data in the file
     */
    suspend fun getBinaryFile(name: String, useUpdateFolder: Boolean = false): ByteArray? =
        fileMutex.withLock {
            // Mutex is not reentrant, so code inside withLock calls only the private helpers,
            // never the public suspend methods.
            var data = loadFile(name, useUpdateFolder)

            // if the target file cannot be read, try loading the backup file
            if (data == null) {
                // The backup is tried only when the main file cannot be opened; null means neither
                // file could be read.
                data = loadFile(name + BACKUP_EXTENSION, useUpdateFolder) ?: return@withLock null
            }

            // A file that reads but fails the CRC check yields an empty array, not null, and the
            // backup is not tried.
            return@withLock checkCRC(data)
        }

    /**
     * Writes data and a CRC16 checksum to a specified file
     *
     * @param name - Name of the file to write
     * @param byteArray - Data to write to file
     * @param useUpdateFolder - flag for using update directory instead of data
     * @return - true if the data was written, false otherwise
     */
    suspend fun writeBinaryFile(
        name: String,
        byteArray: ByteArray,
        useUpdateFolder: Boolean = false
    ): Boolean =
        fileMutex.withLock {
            return@withLock try {
                val file = getFile(name, useUpdateFolder)

                file.parentFile?.mkdirs()

                if (file.exists()) {
                    // The old contents are copied to the .bak file before deletion, so a failed
                    // write still leaves the previous data recoverable.
                    backupExistingFile(name, useUpdateFolder)
                    file.delete()
                }

                val obfuscatedData = CrcService.obfuscate(byteArray.appendCrc())

                file.sink()
                    .buffer()
                    .use { it.write(obfuscatedData) }

                true
            } catch (e: Exception) {
                // Any I/O or directory failure is reported as false rather than thrown.
                false
            }
        }

    fun getFiles(pattern: String, useUpdateFolder: Boolean = false): List<String> =
        when (File("${getBaseDirectory()}/${if (useUpdateFolder) "Update" else "Data"}").let { file ->
            file.takeIf { it.exists() && it.isDirectory }
        }) {
            // A missing Update or Data directory gives an empty list instead of null.
            null -> listOf()
            else -> File("${getBaseDirectory()}/${if (useUpdateFolder) "Update" else "Data"}")
                .listFiles { _, fileName ->
                    Regex("$pattern.*").matches(fileName)
                }
                ?.toList()
                .orEmpty()
                .map { it.path }
        }

    /**
     * Expects a full path, as returned by getFiles, not a bare name.
     */
    fun delete(fileName: String) {
        File(fileName).delete()
    }

    fun deleteAll(baseName: String) =
        getFiles(baseName).forEach { delete(it) }

    fun fileSuffix(fileName: String) =
        fileName.lastIndexOf('.')
            .takeIf { it >= 0 }
            ?.let {
                // "JJJ.3" gives 3 and no dot gives -1; a non-numeric suffix such as "bak" throws
                // NumberFormatException.
                fileName.substring(it + 1).toInt()
            }
            ?: -1

    /**
     * Always under Data: ("JJJ", 4) gives "<base>/Data/JJJ.4".
     */
    fun makePath(baseName: String, nextSuffix: Int) =
        "${getBaseDirectory()}/Data/$baseName.$nextSuffix"

    /**
     * Internal method for writing a bak file for an existing file
     *
     * @param fileName - Name of the file to write
     * @param useUpdateFolder - flag for using update directory instead of data
     */
    private fun backupExistingFile(fileName: String, useUpdateFolder: Boolean) {
        try {
            val data = loadFile(fileName, useUpdateFolder) ?: return

            val backupFile = File(
                "${getBaseDirectory()}/${if (useUpdateFolder) "Update" else "Data"}/$fileName$BACKUP_EXTENSION"
            )

            // An existing file with a bad CRC is backed up as an empty payload with a fresh CRC.
            val checkedData = checkCRC(data)

            val appendedData = checkedData.appendCrc()
            val obfuscatedData = CrcService.obfuscate(appendedData)

            backupFile.parentFile?.mkdirs()
            if (backupFile.exists()) backupFile.delete()

            backupFile
                .sink()
                .buffer()
                .use { it.write(obfuscatedData) }
        } catch (e: Exception) {
            // nothing to do here.
        }
    }

    /**
     * internal method for loading data from a specified file
     *
     * @param fileName - Name of the file to read
     * @param useUpdateFolder - flag for using update directory instead of data
     * @return - Binary data in the file
     */
    private fun loadFile(fileName: String, useUpdateFolder: Boolean) =
        try {
            getFile(fileName, useUpdateFolder)
                .source()
                .buffer()
                .use { it.readByteArray() }
        } catch (e: Exception) {
            // could not open file
            null
        }

    /**
     * Validates the CRC on an obfuscated array of data and if it is valid
     * returns the data with the CRC removed. If the CRC is not valid this method will return an empty array.
     *
     * @param data - ByteArray to check and remove a CRC16 from.
     * @return - data if CRC is valid or empty ByteArray
     */
    private fun checkCRC(data: ByteArray) =
        CrcService.deobfuscate(data)
            .checkAndRemoveCrc()

    /**
     * Internal method for validating a ByteArray containing a CRC16 at the end.
     *
     * @param byteArray - ByteArray with a CRC16 appended to the last two positions
     * @return - byteArray without the CRC16 at the end if valid, or empty ByteArray
     */
    private fun ByteArray.checkAndRemoveCrc(): ByteArray {
        // Too short to hold a CRC, so it is treated as invalid.
        if (this.size < 2) return byteArrayOf()

        val data = dropLast(2).toByteArray()
        // The CRC is stored big-endian, so trailing bytes 0x12 0x34 read as 0x1234.
        val fileCRC = (this[this.lastIndex - 1].toInt() and 0xff).shl(8) or (this.last().toInt() and 0xff)
        val calculatedCRC = CrcService.calculateCrc16(data)

        return when {
            fileCRC != calculatedCRC -> byteArrayOf()
            else -> data
        }
    }

    /**
     * Internal method for appending a CRC16 to a ByteArray
     *
     * @param byteArray - ByteArray to append the CRC to
     * @return - byteArray with crc calculated on the original payload
     */
    private fun ByteArray.appendCrc(): ByteArray {
        val crc = CrcService.calculateCrc16(this)
        // High byte then low byte, so CRC 0x1234 appends 0x12, 0x34; toByte keeps only the low 8
        // bits.
        return this + crc.shr(8).toByte() + crc.toByte()
    }

    /**
     * Internal method to get a File instance given fileName and useUpdateFolder properties
     *
     * @param fileName - Name of the file to create
     * @param useUpdateFolder - flag for using update directory instead of data
     * @return - reference to a local file
     */
    private fun getFile(fileName: String, useUpdateFolder: Boolean = false) =
        File("${getBaseDirectory()}/${if (useUpdateFolder) "Update" else "Data"}/$fileName")
}
