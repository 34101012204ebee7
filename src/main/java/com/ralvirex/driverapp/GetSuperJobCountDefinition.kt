/*
 * Koin definition that ignores its scope and parameters and returns a new GetSuperJobCount each
 * call.
 */
package com.ralvirex.driverapp

import com.ralvirex.driverapp.businesslogic.incentives.services.GetSuperJobCount
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val GetSuperJobCountDefinition: Scope.(parameterHolder: ParametersHolder) -> GetSuperJobCount =
    { GetSuperJobCount() }
