/*
 * Koin definition that ignores its scope and parameters and returns a new GetIncentivePerks on
 * every call.
 */
package com.ralvirex.driverapp

import com.ralvirex.driverapp.businesslogic.incentives.services.GetIncentivePerks
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val GetIncentivePerksDefinition: Scope.(parameterHolder: ParametersHolder) -> GetIncentivePerks =
    { GetIncentivePerks() }
