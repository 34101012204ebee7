/*
 * Holds a card's last four digits, its expiry as an integer and a CardType, each read from the
 * JSON key in its annotation.
 */
package com.ralvirex.driverapp.data.responce

import com.google.gson.annotations.SerializedName

data class DriversCard(
        @SerializedName("cardLastFour")
        val lastFourDigitalCard: Int,
        @SerializedName("expiryDate")
        val expiryDate: Int,
        @SerializedName("cardType")
        val cardType: CardType
)
