/*
 * Adapts LocationHolder and MapPoint to Android and Maps utilities. Bearing and distance go
 * through temporary Location objects built by toLocation, and containment maps polygon vertices to
 * LatLng for PolyUtil.
 */
package com.ralvirex.driverapp.businesslogic.gps.utils

import android.location.Location
import com.ralvirex.driverapp.businesslogic.gps.models.LocationHolder
import com.ralvirex.driverapp.businesslogic.gps.models.MapPoint
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.PolyUtil

fun LocationHolder.bearingTo(other: LocationHolder): Double {
    // The result is in degrees east of true north, and the provider names are only labels.
    return this.toLocation("loc1").bearingTo(other.toLocation("loc2")).toDouble()
}

fun LocationHolder.distanceTo(other: LocationHolder): Float {
    return this.toLocation("loc1").distanceTo(other.toLocation("loc2"))
}

fun LocationHolder.isInside(others: List<LocationHolder>): Boolean {
    val location = LatLng(latitude, longitude)

    // The final true makes PolyUtil treat polygon edges as geodesic arcs.
    return PolyUtil.containsLocation(location, others.map { LatLng(it.latitude, it.longitude) }, true)
}

fun MapPoint.isInside(others: List<MapPoint>): Boolean {
    val location = LatLng(latitudeDegrees, longitudeDegrees)

    return PolyUtil.containsLocation(location, others.map { LatLng(it.latitudeDegrees, it.longitudeDegrees) }, true)
}

private fun LocationHolder.toLocation(provider: String): Location {
    return Location(provider).also {
        it.latitude = this.latitude
        it.longitude = this.longitude
    }
}
