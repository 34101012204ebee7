/*
 * Koin definition function that builds a new PostInstaPayBankAccountDetails with its no-argument
 * constructor each time it runs, ignoring the given scope and parameters.
 */
package com.ralvirex.driverapp

import com.ralvirex.driverapp.businesslogic.instapay.services.PostInstaPayBankAccountDetails
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object PostInstaPayBankAccountDetailsDefinition : Function2<Scope,ParametersHolder,PostInstaPayBankAccountDetails> {
	override fun invoke(scope: Scope, it: ParametersHolder) = com.ralvirex.driverapp.businesslogic.instapay.services.PostInstaPayBankAccountDetails(
	)
}
