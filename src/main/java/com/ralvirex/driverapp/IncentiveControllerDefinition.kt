/*
 * Koin definition that ignores its scope and parameters and returns a new IncentiveController each
 * call.
 */
package com.ralvirex.driverapp

import com.ralvirex.driverapp.businesslogic.incentives.controller.IncentiveController
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val IncentiveControllerDefinition: Scope.(ParametersHolder) -> IncentiveController =
    { IncentiveController() }
