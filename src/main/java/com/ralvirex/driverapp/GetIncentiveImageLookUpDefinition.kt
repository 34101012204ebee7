/*
 * Koin definition that ignores its scope and parameters and returns a new GetIncentiveImageLookUp
 * on every call.
 */
package com.ralvirex.driverapp

import com.ralvirex.driverapp.businesslogic.incentives.services.GetIncentiveImageLookUp
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val GetIncentiveImageLookUpDefinition: Scope.(parameterHolder: ParametersHolder) -> GetIncentiveImageLookUp =
    { GetIncentiveImageLookUp() }
