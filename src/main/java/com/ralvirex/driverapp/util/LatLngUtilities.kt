/*
 * Treats null, or a point strictly within 0.5 degrees of (0, 0) on both axes, as missing
 * coordinates.
 */
package com.ralvirex.driverapp.util

import com.google.android.gms.maps.model.LatLng

fun LatLng?.isNullIsland(): Boolean {
    val error = 0.5
    return this == null || this.latitude > -error && this.latitude < error && this.longitude > -error && this.longitude < error
}
