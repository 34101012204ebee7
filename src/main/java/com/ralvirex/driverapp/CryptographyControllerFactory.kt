/*
 * Creates a new CryptographyController with its no-argument constructor on every invocation,
 * leaving the Koin scope and parameters unused.
 */
package com.ralvirex.driverapp

import com.ralvirex.driverapp.services.CryptographyController
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object CryptographyControllerFactory : (Scope, ParametersHolder) -> CryptographyController {
    override fun invoke(scope: Scope, parameters: ParametersHolder): CryptographyController =
        CryptographyController()
}
