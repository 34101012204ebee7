/*
 * Serializable sheet record pairing a list of named string amounts with deleted and processed
 * strings.
 */
package com.ralvirex.driverapp.businesslogic.driversheets.models

import kotlinx.serialization.Serializable

@Serializable
data class SheetModel(
    val amounts: MutableList<Amount>,
    val deleted: String,
    val processed: String,
) {
    @Serializable
    data class Amount(
        val name: String,
        val value: String
    ) {
        /**
         * Parses value on each access; text like "12.5" or an empty string throws
         * NumberFormatException.
         */
        val longValue: Long get() = value.toLong()
    }
}
