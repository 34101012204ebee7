/*
 * Koin definition function that supplies FobEligibleNotification objects to whichever module
 * registration references it.
 */
package com.ralvirex.driverapp

import com.ralvirex.driverapp.services.notificasion.FobEligibleNotification
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object FobEligibleNotificationDefinition : (Scope, ParametersHolder) -> FobEligibleNotification {
    override fun invoke(scope: Scope, parameters: ParametersHolder): FobEligibleNotification {
        // The scope and parameters go unused, and every invocation constructs a brand-new object.
        return FobEligibleNotification()
    }
}
