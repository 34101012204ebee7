/*
 * Sends a destination mode byte with an optional destination, converting the service's destination
 * type into the GPS model type.
 */
package com.ralvirex.driverapp.commands

import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.taxidatasource.Commands
import com.ralvirex.driverservice.RalvirexDestination

class SendDestinationMode @JvmOverloads constructor(
    val type: Mode,
    val address: RalvirexDestination?,
    val isGoOfflineOnStop: Boolean = false
) : BaseCommand(R.string.destination_mode_title) {
    override fun execute(): Boolean {
        // A null address stays null and is passed on as is; otherwise the street, the zone (as an
        // Int), the latitude and the longitude are copied over.
        val destination = address?.let { com.ralvirex.driverapp.businesslogic.gps.models.RalvirexDestination(it.Street, it.Zone.toInt(), it.Latitude, it.Longitude) }
        return Commands.sendDestinationMode(type.value, destination)
    }

    // Byte values sent to the server for each destination mode
    enum class Mode(val value: Byte) {
        LEAVE(0),
        START_SPECIFIC(1),
        START_HOME(2)
    }
}
