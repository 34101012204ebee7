/*
 * Koin definition that ignores its scope and parameters and returns a new PostActivatePerk each
 * call.
 */
package com.ralvirex.driverapp

import com.ralvirex.driverapp.businesslogic.incentives.services.PostActivatePerk
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val PostActivatePerkDefinition: Scope.(parameterHolder: ParametersHolder) -> PostActivatePerk =
    { PostActivatePerk() }
