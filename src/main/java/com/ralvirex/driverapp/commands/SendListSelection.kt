/*
 * A command that reports a list choice; execute passes the message reference and the selected item
 * reference to Connection and returns its Boolean result.
 */
package com.ralvirex.driverapp.commands

import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.util.Connection

class SendListSelection(private val messageReference: Byte, private val selectionReference: Short) : BaseCommand(R.string.send_list_selection) {
    override fun execute(): Boolean {
        return Connection.sendListSelection(messageReference, selectionReference)
    }
}
