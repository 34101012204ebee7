/*
 * Resolves GetIncentiveOverview through Koin at call time; the null defaults select the definition
 * registered without a qualifier and pass no parameters.
 */
package com.ralvirex.driverapp.businesslogic.incentives.controller

import com.ralvirex.driverapp.businesslogic.incentives.services.GetIncentiveOverview
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

fun KoinComponent.injectGetIncentiveOverview(qualifier:Qualifier?=null, parameters:ParametersDefinition?=null):GetIncentiveOverview{
    // Scope is chosen per receiver: its own scope if scoped, the root scope otherwise.
    return (if (this is KoinScopeComponent) scope else getKoin().scopeRegistry.rootScope).get(GetIncentiveOverview::class, qualifier, parameters)
}
