/*
 * Sends command code 490 for a given stage, with the stage reduced to an unsigned byte.
 */
package com.ralvirex.driverapp.commands

import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.taxidatasource.Commands

class SendPhoneRequest(
    private val stage: Int
) : BaseCommand(R.string.phone_customer) {
    override fun execute(): Boolean {
        return Commands.sendCommand(490, stage.toUByte())
    }
}
