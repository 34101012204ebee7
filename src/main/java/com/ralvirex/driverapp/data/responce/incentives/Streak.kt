/*
 * Gson-mapped streak state: the current streak and its level, progress within the streak, progress
 * toward earning a streak repair with its required total, and the list of levels.
 */
package com.ralvirex.driverapp.data.responce.incentives

import com.google.gson.annotations.SerializedName

data class Streak(
    @SerializedName("currentStreak")
    val currentStreak: Int,
    @SerializedName("currentStreakLevel")
    val currentStreakLevel: Int,
    @SerializedName("streakProgress")
    val streakProgress: Int,
    @SerializedName("streakRepairProgress")
    val streakRepairProgress: Int,
    @SerializedName("progressRequiredToEarnStreakRepair")
    val progressRequiredToEarnStreakRepair: Int,
    @SerializedName("levels")
    val levels: List<Level>
)
