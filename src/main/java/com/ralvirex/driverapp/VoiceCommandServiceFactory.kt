/*
 * Produces a new VoiceCommandService on each call, with nothing resolved from the scope or read
 * from the parameters.
 */
package com.ralvirex.driverapp

import com.ralvirex.driverapp.services.VoiceCommandService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object VoiceCommandServiceFactory : (Scope, ParametersHolder) -> VoiceCommandService {
    override fun invoke(scope: Scope, parameters: ParametersHolder): VoiceCommandService =
        VoiceCommandService()
}
