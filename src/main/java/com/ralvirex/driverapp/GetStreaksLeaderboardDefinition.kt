/*
 * Koin definition that ignores its scope and parameters and returns a new GetStreaksLeaderboard on
 * every call.
 */
package com.ralvirex.driverapp

import com.ralvirex.driverapp.services.challenges.GetStreaksLeaderboard
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val GetStreaksLeaderboardDefinition: Scope.(parameterHolder: ParametersHolder) -> GetStreaksLeaderboard =
    { GetStreaksLeaderboard() }
