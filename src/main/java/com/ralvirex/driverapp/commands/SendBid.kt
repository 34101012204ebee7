/*
 * Sends a bid for a zone through `Commands.sendCommand` using the `Bid` message type.
 */
package com.ralvirex.driverapp.commands

import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.taxidatasource.Commands
import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages

class SendBid(private val zone: Int) : BaseCommand(R.string.bid) {
    override fun execute(): Boolean {
        // A negative zone is refused here with false, and nothing is sent.
        if(zone < 0)
            return false
        return Commands.sendCommand(zone, null, GlobalMessages.MobileToBaseMessage.Bid)
    }
}
