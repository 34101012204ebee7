/*
 * Parses a startup packet into a StartUpMessage and copies its meter-emulation and
 * compressed-heading settings onto the shared Commands object.
 */
package com.ralvirex.driverapp.businesslogic.udp.controllers

import com.ralvirex.driverapp.businesslogic.taxidatasource.Commands
import com.ralvirex.driverapp.businesslogic.udp.models.StartUpMessage

object StartUpController {

    fun handledStartupMessage(byteArray: ByteArray){
        val startUpMessage = StartUpMessage(byteArray)
        Commands.meterEmulationEnabled = startUpMessage.meterEmulation
        Commands.compressedCommandHeading = startUpMessage.compressedCommandHeading

    }

}
