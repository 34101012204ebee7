/*
 * Maps a payment method string to one of three fixed payment types.
 */
package com.ralvirex.driverapp.businesslogic.jobhistory.models

import java.util.Locale

sealed class PaymentType(val name: String) {
    object CASH : PaymentType("CASH")
    /**
     * The name is "CARD", so lookups by "CARD" resolve to this object.
     */
    object PREPAY : PaymentType("CARD")
    object ACCOUNT : PaymentType("ACCOUNT")

    companion object {
        /**
         * Upper-cases with Locale.ROOT and compares to each object's name, so "card" gives PREPAY;
         * null or any unmatched value falls back to CASH.
         */
        fun getByType(paymentMethod: String?): PaymentType {
            return when (paymentMethod?.uppercase(Locale.ROOT)) {
                CASH.name -> CASH
                PREPAY.name -> PREPAY
                ACCOUNT.name -> ACCOUNT
                else -> CASH
            }
        }
    }
}
