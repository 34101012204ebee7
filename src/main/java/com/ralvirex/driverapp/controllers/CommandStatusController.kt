/*
 * Exposes CommandsAckController's command-finished status flow, wrapped in ExtendedSharedFlow, as
 * a Java-visible static field.
 */
package com.ralvirex.driverapp.controllers

import com.ralvirex.driverapp.businesslogic.base.controllers.CommandsAckController
import com.ralvirex.driverapp.businesslogic.utils.ExtendedSharedFlow

object CommandStatusController {
    @JvmField
    val extendedCommandStatusFlow =
        ExtendedSharedFlow(CommandsAckController.commandFinishedStatusFlow)
}
