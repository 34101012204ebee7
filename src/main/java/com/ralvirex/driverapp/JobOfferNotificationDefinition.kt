/*
 * Koin definition function that creates JobOfferNotification objects for a module registration.
 */
package com.ralvirex.driverapp

import com.ralvirex.driverapp.services.notificasion.JobOfferNotification
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object JobOfferNotificationDefinition : (Scope, ParametersHolder) -> JobOfferNotification {
    override fun invoke(scope: Scope, parameters: ParametersHolder): JobOfferNotification {
        // Both arguments are ignored, so this definition needs no other registered dependencies
        // and no parameters.
        return JobOfferNotification()
    }
}
