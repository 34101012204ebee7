/*
 * Sends an address for a job stage, routing the final stage to `setDestination` and any earlier
 * stage to `setAddress`.
 */
package com.ralvirex.driverapp.commands

import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.data.Destination
import com.ralvirex.driverapp.util.Configuration
import com.ralvirex.driverapp.util.Connection
import java.util.Calendar

class SendAddress(
    private val address: Destination,
    private val jobStage: Byte,
    private val lastStage: Byte
) : BaseCommand(R.string.send_address) {
    override fun execute(): Boolean {
        // Set before sending, so the timestamp changes even if the send then returns false.
        Configuration.destinationUpdated = Calendar.getInstance()
        // For example, with `jobStage` 2 and `lastStage` 2 the address goes to `setDestination`;
        // with `jobStage` 1 it goes to `setAddress` with stage 1.
        return if(jobStage == lastStage)
            Connection.setDestination(address)
        else
            Connection.setAddress(address, jobStage)
    }
}
