/*
 * Wraps a driver message reply as a command; execute passes the number and text to Connection and
 * returns its Boolean result.
 */
package com.ralvirex.driverapp.commands

import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.util.Connection

class SendDriverMessage(private val messageNumber: Short, private val response: String) : BaseCommand(R.string.send_driver_message) {
    override fun execute(): Boolean {
        return Connection.sendDriverMessage(messageNumber, response)
    }
}
