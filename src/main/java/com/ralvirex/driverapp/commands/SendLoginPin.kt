/*
 * Sends the driver's login PIN through `Connection` and returns its result.
 */
package com.ralvirex.driverapp.commands

import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.util.Connection

class SendLoginPin(private val pin: String) : BaseCommand(R.string.login_pin) {
    override fun execute(): Boolean {
        return Connection.sendLoginPin(pin)
    }
}
