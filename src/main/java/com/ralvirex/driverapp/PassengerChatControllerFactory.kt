/*
 * Constructs a fresh PassengerChatController each time it is invoked, so whether instances are
 * shared depends on how this definition is registered.
 */
package com.ralvirex.driverapp

import com.ralvirex.driverapp.controllers.PassengerChatController
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object PassengerChatControllerFactory : (Scope, ParametersHolder) -> PassengerChatController {
    override fun invoke(scope: Scope, parameters: ParametersHolder): PassengerChatController =
        PassengerChatController()
}
