/*
 * Gives every CloverRequest read access to the shared Clover URL in CloverSettings.
 */
@file:JvmName("CloverSettingsKt")

package com.ralvirex.driverapp.businesslogic.clover

import com.ralvirex.driverapp.businesslogic.clover.services.CloverRequest

fun CloverRequest.cloverUrl(): String {
    return CloverSettings.cloverUrl
}
