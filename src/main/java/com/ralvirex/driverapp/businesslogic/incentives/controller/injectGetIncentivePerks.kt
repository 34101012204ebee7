/*
 * Returns a GetIncentivePerks instance resolved from Koin at call time.
 */
package com.ralvirex.driverapp.businesslogic.incentives.controller

import com.ralvirex.driverapp.businesslogic.incentives.services.GetIncentivePerks
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

fun KoinComponent.injectGetIncentivePerks(qualifier:Qualifier?=null, parameters:ParametersDefinition?=null):GetIncentivePerks{
    // Scoped receivers resolve from their own scope, others from the root; qualifier and
    // parameters are forwarded as given.
    return (if (this is KoinScopeComponent) scope else getKoin().scopeRegistry.rootScope).get(GetIncentivePerks::class, qualifier, parameters)
}
