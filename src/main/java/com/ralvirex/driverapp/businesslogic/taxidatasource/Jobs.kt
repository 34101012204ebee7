/*
 * Holds the current job's status as one shared, mutable value, starting at Offered.
 */
package com.ralvirex.driverapp.businesslogic.taxidatasource

object Jobs {
    /**
     * Status response for the current job
     */
    enum class MdtJobStatus constructor(val value: Byte) {
        Offered(0),
        Rejected(0x40),
        /**
         * Kotlin Byte is signed, so codes with the high bit set are written as negatives.
         */
        Accepted(-0x80),
        MdtReject(-0x40),
        AlternateOffered(0x20),
        TimerReject(0x60),
        AlternateAccepted(-0x60),
        MdtRejectNoPenalty(-0x20),
    }

    var jobStatus: MdtJobStatus = MdtJobStatus.Offered
}
