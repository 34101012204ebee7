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
        newZones.zones.forEach { z -> zones.zones.firstOrNull { z.number == it.number && (z.number != it.number || z.points.size != it.points.size || !z.points.equals(it.points))}
                ?.let { oz ->
                    result.add(ChangeZoneHostViewModel.ZoneChanged().apply {
                        // Only zone numbers present in both lists with differing points are
                        // reported. Zones added or removed produce no entry, and an empty newZones
                        // gives an empty list.
                        newItems = z.points
                        oldItems = oz.points
                        // The name is taken from the cached zone.
                        name = oz.name
                    })
                }
        }
        return result
    }
}
