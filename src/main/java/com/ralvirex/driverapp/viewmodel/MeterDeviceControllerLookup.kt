/*
 * A function object that resolves MeterDeviceController on demand. Each invoke asks the chosen
 * scope for the controller with the stored qualifier and lazily supplied parameters.
 */
package com.ralvirex.driverapp.viewmodel

import com.ralvirex.driverapp.controllers.MeterDeviceController
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// Resolves MeterDeviceController from the component's own scope, or from the root scope when it has none.
internal class MeterDeviceControllerLookup(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> Any? {
    /**
     * The scope is chosen again on every call, and Koin's get throws if no matching definition
     * exists.
     */
    override fun invoke(): Any? {
        val scope = if (component is KoinScopeComponent) {
            component.scope
        } else {
            component.getKoin().scopeRegistry.rootScope
        }
        return scope.get(
            MeterDeviceController::class,
            qualifier,
            parameters
        )
    }
}
