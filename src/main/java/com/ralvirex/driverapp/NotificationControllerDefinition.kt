/*
 * Koin definition function that constructs NotificationController objects for a module
 * registration.
 */
package com.ralvirex.driverapp

import com.ralvirex.driverapp.controllers.NotificationController
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object NotificationControllerDefinition : (Scope, ParametersHolder) -> NotificationController {
    override fun invoke(scope: Scope, parameters: ParametersHolder): NotificationController {
        // Neither the scope nor the parameters are read, so a new controller comes back on each
        // call.
        return NotificationController()
    }
}
