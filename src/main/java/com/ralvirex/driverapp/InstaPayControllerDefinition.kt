/*
 * Koin definition function that constructs an InstaPayController with no arguments on each call;
 * the scope and parameters it receives are not used.
 */
package com.ralvirex.driverapp

import com.ralvirex.driverapp.businesslogic.instapay.InstaPayController
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object InstaPayControllerDefinition : Function2<Scope,ParametersHolder,InstaPayController> {
	override fun invoke(scope: Scope, it: ParametersHolder) = com.ralvirex.driverapp.businesslogic.instapay.InstaPayController(
	)
}
