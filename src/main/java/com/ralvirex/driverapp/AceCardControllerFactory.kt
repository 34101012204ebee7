/*
 * Builds a fresh AceCardController with its no-argument constructor each time it is invoked,
 * ignoring the scope and parameters.
 */
package com.ralvirex.driverapp

import com.ralvirex.driverapp.businesslogic.clover.AceCardController
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object AceCardControllerFactory : (Scope, ParametersHolder) -> AceCardController {
    override fun invoke(scope: Scope, parameters: ParametersHolder): AceCardController =
        AceCardController()
}
