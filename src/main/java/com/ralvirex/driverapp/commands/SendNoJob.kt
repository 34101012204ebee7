/*
 * Sends command code 998 for a given stage, with the stage reduced to an unsigned byte.
 */
package com.ralvirex.driverapp.commands

import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.taxidatasource.Commands

class SendNoJob(
    private val stage: Int
) : BaseCommand(R.string.no_job) {
    override fun execute(): Boolean {
        return Commands.sendCommand(998, stage.toUByte())
    }
}
