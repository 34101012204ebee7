/*
 * Koin definition function for DriverSheetsModule's GetSheet singleton, building a GetSheet with
 * no arguments and ignoring the scope and parameters passed in.
 */
package com.ralvirex.driverapp

import com.ralvirex.driverapp.businesslogic.driversheets.services.GetSheet
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object GetSheetDefinition : Function2<Scope,ParametersHolder,GetSheet> {
	override fun invoke(scope: Scope, it: ParametersHolder) = com.ralvirex.driverapp.businesslogic.driversheets.services.GetSheet()
}
