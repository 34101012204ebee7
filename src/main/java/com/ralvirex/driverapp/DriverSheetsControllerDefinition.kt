/*
 * Koin definition function that DriverSheetsModule passes for its DriverSheetsController
 * singleton; each call constructs a controller with no arguments and ignores scope and parameters.
 */
package com.ralvirex.driverapp

import com.ralvirex.driverapp.businesslogic.driversheets.controller.DriverSheetsController
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object DriverSheetsControllerDefinition : Function2<Scope,ParametersHolder,DriverSheetsController> {
	override fun invoke(scope: Scope, it: ParametersHolder) = com.ralvirex.driverapp.businesslogic.driversheets.controller.DriverSheetsController()
}
