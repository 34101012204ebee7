/*
 * Holds a flag for ignoring a job together with an acknowledgement byte payload; both default to
 * false and an empty array.
 */
package com.ralvirex.driverapp.businesslogic.base.models

data class JobMessageRepeatedResponse(val ignoreJob: Boolean = false, val detailedAck: ByteArray = ByteArray(0)) {

    // Arrays are compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires an exact class match rather than an instanceof check, so an instance of a
        // subclass never equals this one.
        if (javaClass != other?.javaClass) return false

        other as JobMessageRepeatedResponse

        if (ignoreJob != other.ignoreJob) return false
        if (!detailedAck.contentEquals(other.detailedAck)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = ignoreJob.hashCode()
        // A content hash keeps hashCode consistent with equals: two separate ByteArray(0)
        // instances give the same hash.
        result = 31 * result + detailedAck.contentHashCode()
        return result
    }
}
