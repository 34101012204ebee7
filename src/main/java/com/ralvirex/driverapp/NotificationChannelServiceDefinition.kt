/*
 * Koin definition function that yields NotificationChannelService objects for a module
 * registration to use.
 */
package com.ralvirex.driverapp

import com.ralvirex.driverapp.services.notificasion.NotificationChannelService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object NotificationChannelServiceDefinition : (Scope, ParametersHolder) -> NotificationChannelService {
    override fun invoke(scope: Scope, parameters: ParametersHolder): NotificationChannelService {
        // The scope and parameters are unused, and every call builds a fresh service.
        return NotificationChannelService()
    }
}
