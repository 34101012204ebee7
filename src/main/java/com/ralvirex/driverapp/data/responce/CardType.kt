/*
 * Card brands that Gson maps from their JSON strings, for example MasterCardDebit to
 * MASTER_CARD_DEBIT, and a string that matches none of them parses as null.
 */
package com.ralvirex.driverapp.data.responce

import com.google.gson.annotations.SerializedName

enum class CardType(){
    @SerializedName("None")
    NONE,
    @SerializedName("Amex")
    AMEX,
    @SerializedName("MasterCard")
    MASTER_CARD,
    @SerializedName("MasterCardDebit")
    MASTER_CARD_DEBIT,
    @SerializedName("Visa")
    VISA,
    @SerializedName("VisaDebit")
    VISA_DEBIT
}
