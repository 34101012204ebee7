/*
 * Koin definition function that produces FobNotification objects when a module registration
 * invokes it.
 */
package com.ralvirex.driverapp

import com.ralvirex.driverapp.services.notificasion.FobNotification
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object FobNotificationDefinition : (Scope, ParametersHolder) -> FobNotification {
    override fun invoke(scope: Scope, parameters: ParametersHolder): FobNotification {
        // Nothing is resolved from the scope, and each call returns a new instance.
        return FobNotification()
    }
}
