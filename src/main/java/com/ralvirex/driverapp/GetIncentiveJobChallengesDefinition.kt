/*
 * Koin definition that ignores its scope and parameters and returns a new
 * GetIncentiveJobChallenges on every call.
 */
package com.ralvirex.driverapp

import com.ralvirex.driverapp.businesslogic.incentives.services.GetIncentiveJobChallenges
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val GetIncentiveJobChallengesDefinition: Scope.(parameterHolder: ParametersHolder) -> GetIncentiveJobChallenges =
    { GetIncentiveJobChallenges() }
