/*
 * Sends command code 980 with stage byte 0 through `Commands.sendCommand` and returns its Boolean
 * result.
 */
package com.ralvirex.driverapp.commands

import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.taxidatasource.Commands

class CancelPayByLinkRequest : BaseCommand(R.string.cancel_pay_by_link) {
    override fun execute(): Boolean {
        return Commands.sendCommand(980, 0.toUByte())
    }
}
