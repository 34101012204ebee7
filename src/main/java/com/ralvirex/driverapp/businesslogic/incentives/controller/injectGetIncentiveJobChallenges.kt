/*
 * Fetches a GetIncentiveJobChallenges instance from Koin when called, with optional qualifier and
 * parameters for the definition.
 */
package com.ralvirex.driverapp.businesslogic.incentives.controller

import com.ralvirex.driverapp.businesslogic.incentives.services.GetIncentiveJobChallenges
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

fun KoinComponent.injectGetIncentiveJobChallenges(qualifier:Qualifier?=null, parameters:ParametersDefinition?=null):GetIncentiveJobChallenges{
    // Uses the component's own scope if it is a KoinScopeComponent, else the root scope.
    return (if (this is KoinScopeComponent) scope else getKoin().scopeRegistry.rootScope).get(GetIncentiveJobChallenges::class, qualifier, parameters)
}
