/*
 * Koin definition that ignores its scope and parameters and builds a new GetPointsShop.
 */
package com.ralvirex.driverapp

import com.ralvirex.driverapp.services.challenges.GetPointsShop
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val GetPointsShopDefinition: Scope.(parameterHolder: ParametersHolder) -> GetPointsShop =
    { GetPointsShop() }
