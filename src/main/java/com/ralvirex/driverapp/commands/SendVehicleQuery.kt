/*
 * Asks `Commands` for a vehicle query on the given zone and returns its result.
 */
package com.ralvirex.driverapp.commands

import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.taxidatasource.Commands

class SendVehicleQuery(private val zone: Int) : BaseCommand(R.string.vehicle_query) {
    override fun execute(): Boolean {
        return Commands.sendVehicleQuery(zone)
    }
}
