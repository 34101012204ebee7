/*
 * Holds a serializable snapshot of one company's zones with its modification time, and compares it
 * against a newly fetched zone list. getZoneDif reports each new zone that matches a cached zone
 * by number but differs in point count or points, giving the new points, the old points and the
 * cached name. New zones with no cached match are left out.
 */
package com.ralvirex.driverapp.util

import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.viewmodel.ChangeZoneHostViewModel
import java.io.Serializable
import java.util.Calendar

class ZonesCache(
        val zones: WebAPIConnection.Zones,
        val company: String,
        val modified: Calendar) : Serializable {

    fun getZoneDif(newZones: WebAPIConnection.Zones): List<ChangeZoneHostViewModel.ZoneChanged> {
        val result = arrayListOf<ChangeZoneHostViewModel.ZoneChanged>()
        newZones.zones.forEach { newZone -> zones.zones.firstOrNull { newZone.number == it.number && (newZone.number != it.number || newZone.points.size != it.points.size || !newZone.points.equals(it.points))}
                ?.let { oldZone ->
                    result.add(ChangeZoneHostViewModel.ZoneChanged().apply {
                        newItems = newZone.points
                        oldItems = oldZone.points
                        name = oldZone.name
                    })
                }
        }
        return result
    }
}
