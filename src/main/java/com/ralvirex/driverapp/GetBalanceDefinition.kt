/*
 * Koin definition function for the GetBalance singleton in DriverSheetsModule; each call builds a
 * new GetBalance with no arguments, ignoring scope and parameters.
 */
package com.ralvirex.driverapp

import com.ralvirex.driverapp.businesslogic.driversheets.services.GetBalance
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object GetBalanceDefinition : Function2<Scope,ParametersHolder,GetBalance> {
	override fun invoke(scope: Scope, it: ParametersHolder) = com.ralvirex.driverapp.businesslogic.driversheets.services.GetBalance(
	)
}
