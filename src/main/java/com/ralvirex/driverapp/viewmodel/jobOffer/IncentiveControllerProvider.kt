/*
 * Resolves an IncentiveController from Koin whenever it is invoked. It uses the component's own
 * scope when the component is a KoinScopeComponent and the root scope otherwise, passing the
 * qualifier and parameters through.
 */
package com.ralvirex.driverapp.viewmodel.jobOffer

import com.ralvirex.driverapp.businesslogic.incentives.controller.IncentiveController
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class IncentiveControllerProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val function: ParametersDefinition?
) : () -> IncentiveController {
    /**
     * Resolution runs on every call, because nothing is cached in this provider.
     */
    override fun invoke() = ((component as? KoinScopeComponent)?.scope ?: component.getKoin().scopeRegistry.rootScope)
        .get<IncentiveController>(qualifier, function)
}
