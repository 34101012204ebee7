/*
 * Looks up the GetIncentiveImageLookUp service in Koin on each call and hands back the resolved
 * object directly.
 */
package com.ralvirex.driverapp.businesslogic.incentives.controller

import com.ralvirex.driverapp.businesslogic.incentives.services.GetIncentiveImageLookUp
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

fun KoinComponent.injectGetIncentiveImageLookUp(qualifier:Qualifier?=null, parameters:ParametersDefinition?=null):GetIncentiveImageLookUp{
    // A KoinScopeComponent uses its own scope; any other component uses the root scope.
    return (if (this is KoinScopeComponent) scope else getKoin().scopeRegistry.rootScope).get(GetIncentiveImageLookUp::class, qualifier, parameters)
}
