/*
 * Describes one leaderboard row: a driver identifier, a ranking, a current-entry flag, streak
 * counts, progress and a point bonus, each taken from the JSON key in its annotation.
 */
package com.ralvirex.driverapp.data.responce.incentives

import com.google.gson.annotations.SerializedName

/**
 * Only isCurrent has a default (false), so Kotlin callers may omit it.
 */
data class LeaderboardEntry(
        @SerializedName("driverIdentifier")
        val driverIdentifier: String,
        @SerializedName("ranking")
        val ranking: Int,
        @SerializedName("isCurrent")
        val isCurrent: Boolean = false,
        @SerializedName("streaksPerLevel")
        val streaksPerLevel: Int,
        @SerializedName("streaksCompleted")
        val streaksCompleted: Int,
        @SerializedName("currentProgress")
        val currentProgress: Int,
        @SerializedName("pointBonus")
        val pointBonus : Int
)
