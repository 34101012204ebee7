/*
 * Reads an incentive's progress, total and amount from a payload; payloads of two bytes or fewer
 * leave all three at zero.
 */
package com.ralvirex.driverapp.businesslogic.jobhistory.models

import com.ralvirex.driverapp.businesslogic.base.datastructures.ByteReader
import kotlinx.serialization.Serializable

@Serializable
class DriverIncentive constructor(val data: ByteArray) {
    var amount: Int = 0
    var progress: UByte = 0u
    var total: UByte = 0u

    /**
     * UByte widened to Short keeps 0..255 non-negative for Java callers.
     */
    val javaProgress: Short
        get() = progress.toShort()
    val javaTotal: Short
        get() = total.toShort()

    init {
        instantiate(data)
    }

    private fun instantiate(data: ByteArray) {
        if (data.size <= 2)
            return
        val reader = ByteReader(data)
        progress = reader.readUByte()
        total = reader.readUByte()
        // The amount follows the two single-byte counters.
        amount = reader.readCompressedLong().toInt()
    }
}
