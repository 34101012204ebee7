/*
 * Sets the meter mode through `Connection`, with the command's name resource supplied by the
 * caller.
 */
package com.ralvirex.driverapp.commands

import com.ralvirex.driverapp.util.Connection
import com.ralvirex.driverservice.RalvirexMeterState

class SetMeterState(
    commandName: Int,
    val mode: RalvirexMeterState.Mode
) : BaseCommand(commandName) {
    /**
     * The only command shown here that declares no internet is needed.
     */
    override fun requiresInternet() = false
    override fun execute() = Connection.setMeterState(mode)
}
