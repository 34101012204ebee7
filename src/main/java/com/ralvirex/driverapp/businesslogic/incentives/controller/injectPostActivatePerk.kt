/*
 * Resolves PostActivatePerk from Koin on demand and returns the instance directly.
 */
package com.ralvirex.driverapp.businesslogic.incentives.controller

import com.ralvirex.driverapp.businesslogic.incentives.services.PostActivatePerk
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

fun KoinComponent.injectPostActivatePerk(qualifier:Qualifier?=null, parameters:ParametersDefinition?=null):PostActivatePerk{
    // The receiver's own scope is used when it implements KoinScopeComponent; otherwise lookup
    // goes to the root scope.
    return (if (this is KoinScopeComponent) scope else getKoin().scopeRegistry.rootScope).get(PostActivatePerk::class, qualifier, parameters)
}
