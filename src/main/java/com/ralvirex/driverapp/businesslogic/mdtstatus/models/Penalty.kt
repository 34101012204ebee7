/*
 * Decodes a penalty packed into two bytes: the low three bits of data give the reason, two flag
 * bits scale the time byte, and the remaining time counts down from when the object was built.
 */
package com.ralvirex.driverapp.businesslogic.mdtstatus.models

import com.ralvirex.driverapp.businesslogic.SystemTime
import kotlinx.serialization.Serializable
import kotlin.experimental.and

@Serializable
class Penalty(
    val data: Byte,
    val time: UByte
) {
    companion object {
        const val PENALTY_REASON_MASK: Byte = 7
        const val PENALTY_TIME_MULTIPLY_10: Byte = 8
        const val PENALTY_TIME_MULTIPLY_60: Byte = 16
        const val PENALTY_REASON_BREAK: Byte = 0
        const val PENALTY_REASON_REJECTED: Byte = 1
        const val PENALTY_REASON_RECOVERED: Byte = 2
    }

    val reason: Byte =  data.and(PENALTY_REASON_MASK)

    // Raw time value, scaled by the multiplier flags carried in data
    private val timeAllowed = (time.toInt().let {
        // The flags compound, so time 5 with both set gives 5 * 10 * 60 = 3000.
        if (data.and(PENALTY_TIME_MULTIPLY_10) != 0.toByte()) it * 10 else it })
        .let { if (data.and(PENALTY_TIME_MULTIPLY_60) != 0.toByte()) it * 60 else it }

    /**
     * Read once at construction, so getTimeRemaining measures elapsed time from this moment.
     */
    private val currentTime: Long = SystemTime.now

    fun getTimeRemaining(): Int {
        // Not clamped, so the result goes negative once the allowed time has passed.
        return (timeAllowed * 1000) - (SystemTime.now - currentTime).toInt()
    }

    override fun toString(): String {
        val reasonStr: String = when (reason.and(PENALTY_REASON_MASK)) {
            PENALTY_REASON_BREAK  -> "Break"
            PENALTY_REASON_REJECTED -> "Rejected"
            PENALTY_REASON_RECOVERED -> "Recovered"
            else -> "Unknown"
        }

        return "Penalty(Reason=$reasonStr, TimeRemaining=${getTimeRemaining()})"
    }
}
