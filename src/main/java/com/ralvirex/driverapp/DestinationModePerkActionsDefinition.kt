/*
 * Koin definition that ignores its scope and parameters and returns a new
 * DestinationModePerkActions on every call.
 */
package com.ralvirex.driverapp

import com.ralvirex.driverapp.viewmodel.incentive.actions.DestinationModePerkActions
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val DestinationModePerkActionsDefinition: Scope.(ParametersHolder) -> DestinationModePerkActions =
    { DestinationModePerkActions() }
