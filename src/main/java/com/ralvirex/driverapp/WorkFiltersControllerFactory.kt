/*
 * Creates a WorkFiltersController through its no-argument constructor on every invocation, in the
 * function shape Koin accepts for definitions.
 */
package com.ralvirex.driverapp

import com.ralvirex.driverapp.businesslogic.workfilters.controller.WorkFiltersController
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object WorkFiltersControllerFactory : (Scope, ParametersHolder) -> WorkFiltersController {
    override fun invoke(scope: Scope, parameters: ParametersHolder): WorkFiltersController =
        WorkFiltersController()
}
