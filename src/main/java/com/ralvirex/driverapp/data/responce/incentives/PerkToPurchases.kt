/*
 * Describes a perk bought with points: id, name, description, image string, cost, a list of
 * Condition objects, and current and maximum held counts.
 */
package com.ralvirex.driverapp.data.responce.incentives

import com.ralvirex.driverapp.businesslogic.incentives.models.Condition
import com.google.gson.annotations.SerializedName

/**
 * JSON keys differ from property names, for example autoID fills id and Name fills name, so
 * annotation strings must match the incoming JSON exactly; pointCost is a nullable String, so
 * callers must parse it and handle null.
 */
data class PerkToPurchases(@SerializedName("autoID")
                           val id: Int,
                           @SerializedName("Name")
                           val name: String,
                           @SerializedName("Description")
                           val description: String,
                           @SerializedName("image")
                           val image: String,
                           @SerializedName("pointCost")
                           val pointCost: String?,
                           @SerializedName("Conditions")
                           val conditions: List<Condition>,
                           @SerializedName("currentHeld")
                           val currentHeld: Int,
                           @SerializedName("maxHeld")
                           val maxHeld: Int)
