/*
 * Holds whether a withdrawal is allowed, plus an optional fee-free weekday and fee.
 */
package com.ralvirex.driverapp.businesslogic.instapay.models

import kotlinx.serialization.Serializable

@Serializable
data class CanWithdrawResponse(
    val canWithdraw: Boolean, val feeFreeDay: Days? = null, val withdrawalFee: Int? = null
) {
    @Serializable
    enum class Days(val value: Int) {
        /**
         * Numbering starts at Sunday as 1.
         */
        Sunday(1), Monday(2), Tuesday(3), Wednesday(4), Thursday(5), Friday(6), Saturday(7)
    }
}
