/*
 * Returns a new GeneralContextProvider on every invocation, exposed through the ContextProvider
 * interface, ignoring the scope and parameters.
 */
package com.ralvirex.driverapp

import com.ralvirex.driverapp.interfaces.ContextProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ContextProviderFactory : (Scope, ParametersHolder) -> ContextProvider {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ContextProvider =
        GeneralContextProvider()
}
