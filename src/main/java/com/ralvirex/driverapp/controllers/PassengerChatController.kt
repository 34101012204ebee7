/*
 * Sends a driver's chat text to the base as a passenger chat command on an IO coroutine.
 */
package com.ralvirex.driverapp.controllers

import com.ralvirex.driverapp.businesslogic.gps.utils.CoroutinesUtility
import com.ralvirex.driverapp.businesslogic.taxidatasource.CommandEncoder
import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages
import com.ralvirex.driverapp.businesslogic.utils.addString
import kotlinx.coroutines.launch

class PassengerChatController {

    fun sendMessage(message: String) {
        val bytes = ArrayList<Byte>()
        // The message is encoded into a byte list by the addString extension.
        bytes.addString(message)
        // Sending is fire-and-forget, so callers get no result or error back.
        CoroutinesUtility.IOScope().launch {
            CommandEncoder.transmitCommand(
                GlobalMessages.MobileToBaseMessage.PassengerChat.byte,
                false,
                bytes.toByteArray(),
                0,
                GlobalMessages.MessageSource.None,
                true
            )
        }
    }
}
