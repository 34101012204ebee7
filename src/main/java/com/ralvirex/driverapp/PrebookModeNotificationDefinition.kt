/*
 * Koin definition function that builds PrebookModeNotification objects for a module registration.
 */
package com.ralvirex.driverapp

import com.ralvirex.driverapp.services.notificasion.PrebookModeNotification
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object PrebookModeNotificationDefinition : (Scope, ParametersHolder) -> PrebookModeNotification {
    override fun invoke(scope: Scope, parameters: ParametersHolder): PrebookModeNotification {
        // Both arguments are ignored here, and every invocation returns a newly constructed
        // object.
        return PrebookModeNotification()
    }
}
