/*
 * Sends a loyalty card number and PIN through `Connection` and returns its result.
 */
package com.ralvirex.driverapp.commands

import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.util.Connection

class SendLoyaltyCard(
    private val cardNumber: String,
    private val pin: String
) : BaseCommand(R.string.loyalty_card) {
    override fun execute(): Boolean {
        return Connection.sendLoyaltyCard(cardNumber, pin)
    }
}
