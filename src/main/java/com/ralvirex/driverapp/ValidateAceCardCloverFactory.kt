/*
 * Acts as a Koin definition that builds a new ValidateAceCardClover with no arguments, leaving the
 * scope and parameters unused.
 */
package com.ralvirex.driverapp

import com.ralvirex.driverapp.businesslogic.clover.services.ValidateAceCardClover
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ValidateAceCardCloverFactory : (Scope, ParametersHolder) -> ValidateAceCardClover {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ValidateAceCardClover =
        ValidateAceCardClover()
}
