/*
 * Holds a driver's balance summary as kotlinx-serializable data, with per-sheet amounts nested in
 * Details and sheet date and id pairs in Sheet.
 */
package com.ralvirex.driverapp.businesslogic.driversheets.models

import kotlinx.serialization.Serializable

@Serializable
data class BalanceModel(
    val balance: Int?,
    val current: Boolean,
    val currentBalance: Int?,
    val details: Details,
    val lastPayment: Int,
    val lastPaymentDate: String,
    val outstandingAmount: Int?,
    val previousBalance: Int?,
    val sheets: List<Sheet>,
) {
    /**
     * The amounts list is mutable, so anyone holding this model can change it even though the
     * property is a val.
     */
    @Serializable
    data class Details(
        val amounts: MutableList<SheetModel.Amount>,
        val deleted: String,
        val processed: String?,
    )

    @Serializable
    data class Sheet(
        val date: String,
        val id: Int,
    )
}
