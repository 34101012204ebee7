/*
 * Decodes a challenge's progress from a byte payload when the object is built. The init block
 * reads, in order, the bookings goal, the current bookings count, a one-byte length followed by
 * that many icon id bytes, and then the challenge name. Equality and hashing compare array
 * contents, so two instances built from equal bytes are equal.
 */
package com.ralvirex.driverapp.businesslogic.jobhistory.models

import com.ralvirex.driverapp.businesslogic.base.datastructures.ByteReader
import kotlinx.serialization.Serializable

@Serializable
data class ChallengeProgressInfo(val data: ByteArray) {
    val challengeName: String
    val bookingsGoal: Short
    val currentBookingsCount: Short
    val iconIds: ByteArray

    init {
        val reader = ByteReader(data)
        // The read order must match the payload layout; challengeName is declared first but is
        // read last.
        bookingsGoal = reader.readShort()
        currentBookingsCount = reader.readShort()
        // The length prefix is unsigned, so there are 0 to 255 icons; a prefix of 3 takes the next
        // three bytes.
        iconIds = reader.readBytes(reader.readUByte().toInt())
        challengeName = reader.readStringWithFixedLength()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ChallengeProgressInfo

        // contentEquals is used because array == compares references, not bytes.
        if (!data.contentEquals(other.data)) return false
        if (challengeName != other.challengeName) return false
        if (bookingsGoal != other.bookingsGoal) return false
        if (currentBookingsCount != other.currentBookingsCount) return false
        if (!iconIds.contentEquals(other.iconIds)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = data.contentHashCode()
        result = 31 * result + challengeName.hashCode()
        result = 31 * result + bookingsGoal
        result = 31 * result + currentBookingsCount
        result = 31 * result + iconIds.contentHashCode()
        return result
    }
}
