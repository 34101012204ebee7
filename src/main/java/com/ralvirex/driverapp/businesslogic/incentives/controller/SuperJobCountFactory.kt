/*
 * Defers resolving a GetSuperJobCount through Koin until invoked, so callers can hold it as a
 * plain () -> GetSuperJobCount. Every call repeats the lookup, and whether the instance is new
 * depends on its Koin definition.
 */
package com.ralvirex.driverapp.businesslogic.incentives.controller

import com.ralvirex.driverapp.businesslogic.incentives.services.GetSuperJobCount
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Qualifier and parameters are captured once and reused unchanged on every lookup.
 */
class SuperJobCountFactory(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) :
    Function0<GetSuperJobCount> {
    override fun invoke(): GetSuperJobCount =
        koinComponent.run {
            val component = this
            // Resolve from the component's own scope if it has one, otherwise from the root scope
            if (component is KoinScopeComponent) {
                component.scope
            } else {
                getKoin().scopeRegistry.rootScope
            }.get(GetSuperJobCount::class, qualifier, parameters)
        }
}
