/*
 * Koin definition that ignores its scope and parameters and returns a new GetIncentiveOverview on
 * every call.
 */
package com.ralvirex.driverapp

import com.ralvirex.driverapp.businesslogic.incentives.services.GetIncentiveOverview
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val GetIncentiveOverviewDefinition: Scope.(parameterHolder: ParametersHolder) -> GetIncentiveOverview =
    { GetIncentiveOverview() }
