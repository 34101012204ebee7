/*
 * Rebuilds a message split over several packets, each holding a leading byte, sequence number,
 * part number and total-part count, then payload from index 4. Progress lives in one shared buffer
 * and counters guarded by the mutex. processPacket resets on part 1, appends only the next part in
 * order and returns a copy once the part equals the total.
 */
package com.ralvirex.driverapp.businesslogic.base.services

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Reassembles messages that are received split over multiple packets.
 * Does not take into consideration if the received packets are for the correct terminal.
 */
object MultiPacketReceiver {
    private const val SequenceNumberOffset = 1
    private const val PartNumberOffset = 2
    private const val TotalPartsOffset = 3
    private const val DataOffset = 4
    /**
     * Part 1 starts a new message, discarding any partial one.
     */
    private const val NewMessage: Byte = 1
    private const val DefaultBufferSize = 1000

    /**
     * Only the first length bytes belong to the current message.
     */
    private var buffer = ByteArray(DefaultBufferSize)
    private var length: Int = 0
    private var sequenceNumber: Byte = 0
    private var partNumber: Byte = 0
    private val mutex = Mutex()

    /**
     * Validates if the received packet is:
     * 1. NewMessage
     * 2. Correct sequence number
     * 3. Correct packet number
     */
    suspend fun isValidPacket(data: ByteArray): Boolean {
        if (data.size < 4) return false

        val sequence = data[SequenceNumberOffset].toInt()
        val part = data[PartNumberOffset].toInt()

        return mutex.withLock {
            // Part 1 always passes; otherwise the sequence must match and the part may repeat or
            // follow the last one, wrapping at the byte limit so 127 is followed by -128.
            return part == 1 || (
                    sequence == sequenceNumber.toInt() && (
                            part == partNumber.toInt() || part == (partNumber + 1).toByte().toInt()
                            )
                    )
        }
    }

    /**
     * Returns the packet header and, once the last part has arrived, the complete message data.
     */
    suspend fun processPacket(data: ByteArray): Pair<ByteArray?, ByteArray?> {
        if (data.size <= DataOffset) return Pair(null, null)

        val seq = data[SequenceNumberOffset]
        val part = data[PartNumberOffset]
        val seqInt = seq.toInt()
        val partInt = part.toInt()
        val header = byteArrayOf(data[0], seq, part)

        return mutex.withLock {
            if (partInt == NewMessage.toInt()) {
                sequenceNumber = seqInt.toByte()
                partNumber = 0
                length = 0
            }

            // Duplicates, gaps and other sequences return only the header.
            if (seqInt == sequenceNumber.toInt() &&
                partInt == (partNumber + 1).toByte().toInt()
            ) {

                appendData(data)
                partNumber = partInt.toByte()

                // Uses the total carried by this last part.
                val dataToReturn = if (partNumber == data[TotalPartsOffset]) {
                    buffer.copyOf(length)
                } else {
                    null
                }

                return Pair(header, dataToReturn)
            }

            return Pair(header, null)
        }
    }

    private fun appendData(data: ByteArray) {
        val dataLength = data.size - DataOffset
        if (buffer.size < length + dataLength) {
            // Example: length 900 plus 200 new bytes gives a 1900-byte buffer.
            val newBuffer = ByteArray(length + maxOf(dataLength, DefaultBufferSize))
            buffer.copyInto(newBuffer, 0, 0, length)
            buffer = newBuffer
        }

        data.copyInto(buffer, length, DataOffset, data.size)
        length += dataLength
    }
}
