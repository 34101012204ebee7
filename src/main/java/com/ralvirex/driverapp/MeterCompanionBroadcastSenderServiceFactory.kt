/*
 * Supplies a new MeterCompanionBroadcastSenderService per invocation, matching the (Scope,
 * ParametersHolder) signature of a Koin definition while ignoring both arguments.
 */
package com.ralvirex.driverapp

import com.ralvirex.driverapp.meter.MeterCompanionBroadcastSenderService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object MeterCompanionBroadcastSenderServiceFactory :
        (Scope, ParametersHolder) -> MeterCompanionBroadcastSenderService {
    override fun invoke(scope: Scope, parameters: ParametersHolder): MeterCompanionBroadcastSenderService =
        MeterCompanionBroadcastSenderService()
}
