/*
 * Describes one incentive level: its number, points per streak, a current flag, streaks required
 * and completed, progress and a point bonus, all read from annotated JSON keys.
 */
package com.ralvirex.driverapp.data.responce.incentives

import com.google.gson.annotations.SerializedName

data class Level(
        @SerializedName("level")
        val level: Int,
        @SerializedName("pointsPerStreak")
        val pointsPerStreak: Int,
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
