/*
 * Koin definition function producing a new GetInstaPayDetails through its no-argument constructor
 * on every call, with the scope and parameters left unused.
 */
package com.ralvirex.driverapp

import com.ralvirex.driverapp.businesslogic.instapay.services.GetInstaPayDetails
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object GetInstaPayDetailsDefinition : Function2<Scope,ParametersHolder,GetInstaPayDetails> {
	override fun invoke(scope: Scope, it: ParametersHolder) = com.ralvirex.driverapp.businesslogic.instapay.services.GetInstaPayDetails(
	)
}
