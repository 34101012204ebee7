/*
 * Koin definition that ignores its scope and parameters and builds a new GetStreaks.
 */
package com.ralvirex.driverapp

import com.ralvirex.driverapp.services.challenges.GetStreaks
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val GetStreaksDefinition: Scope.(parameterHolder: ParametersHolder) -> GetStreaks =
    { GetStreaks() }
