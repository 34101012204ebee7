/*
 * Gson-mapped point shop payload holding the purchasable perks and the driver's point balance.
 */
package com.ralvirex.driverapp.data.responce.incentives

import com.google.gson.annotations.SerializedName

data class PointShop(
    @SerializedName("Perk")
    val perk: List<PerkToPurchases>,
    @SerializedName("pointBalance")
    val pointBalance: Int
)
