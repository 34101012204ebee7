/*
 * Resolves GetIncentiveChallenges from Koin at call time, returning the instance itself.
 */
package com.ralvirex.driverapp.businesslogic.incentives.controller

import com.ralvirex.driverapp.businesslogic.incentives.services.GetIncentiveChallenges
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

fun KoinComponent.injectGetIncentiveChallenges(qualifier:Qualifier?=null, parameters:ParametersDefinition?=null):GetIncentiveChallenges{
    // Scoped components resolve from their own scope, others from the root scope; qualifier and
    // parameters pass through unchanged.
    return (if (this is KoinScopeComponent) scope else getKoin().scopeRegistry.rootScope).get(GetIncentiveChallenges::class, qualifier, parameters)
}
