/*
 * Packs a sending flag and an optional transmit message into a Pair, leaving both unchanged.
 */
package com.ralvirex.driverapp.businesslogic.base.services

import com.ralvirex.driverapp.businesslogic.udp.models.TransmitMessage

suspend fun pairSendingWithMessage(
    sending: Boolean,
    message: TransmitMessage?
): Pair<Boolean, TransmitMessage?> {
    return Pair(sending, message)
}
