/*
 * Gson-mapped leaderboard payload holding the driver's own streak and ranking, a flag for showing
 * the driver name, a bonus range, a countdown in seconds and the entries.
 */
package com.ralvirex.driverapp.data.responce.incentives

import com.google.gson.annotations.SerializedName

data class StreakLeaderboard(
    @SerializedName("currentStreak")
    val currentStreak: Int,
    @SerializedName("ranking")
    val ranking: Int,
    @SerializedName("showDriverName")
    val showDriverName: Boolean,
    @SerializedName("bonusRange")
    val bonusRange: Int,
    @SerializedName("timeRemainingSeconds")
    val timeRemainingSeconds: Int,
    @SerializedName("leaderboard")
    val leaderboard: List<LeaderboardEntry>
)
