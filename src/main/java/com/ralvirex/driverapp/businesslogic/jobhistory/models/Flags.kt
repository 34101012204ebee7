/*
 * Bit masks, tested against an Int bit set.
 */
package com.ralvirex.driverapp.businesslogic.jobhistory.models

enum class Flags(val value: Int) {
        AppBooking(0),
        LoyaltyPrePay(1),
        IsFixedCost(2),
        isSuperJob(64);

        /**
         * True only when every bit of value is set; AppBooking (0) returns true for any input.
         */
        fun isOn(bitSet: Int) = (bitSet and value) == value
    }
