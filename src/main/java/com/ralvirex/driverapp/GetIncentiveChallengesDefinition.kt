/*
 * Koin definition that ignores its scope and parameters and returns a new GetIncentiveChallenges
 * on every call.
 */
package com.ralvirex.driverapp

import com.ralvirex.driverapp.businesslogic.incentives.services.GetIncentiveChallenges
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val GetIncentiveChallengesDefinition: Scope.(parameterHolder: ParametersHolder) -> GetIncentiveChallenges =
    { GetIncentiveChallenges() }
