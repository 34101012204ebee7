/*
 * Buffers GPS positions and picks those to send on a ping. add and getTrackingData do their queue
 * work on one dedicated thread, so those accesses run one at a time.
 */
package com.ralvirex.driverapp.businesslogic.ping.controllers

import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.base.datastructures.CircularQueue
import com.ralvirex.driverapp.businesslogic.devicesecurity.controllers.DeviceSecurityController
import com.ralvirex.driverapp.businesslogic.gps.models.AutoPlotPosition
import com.ralvirex.driverapp.businesslogic.ping.models.LocationData

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.withContext

object LocationCache {
    private const val MAX_LOCATIONS = 12
    /**
     * Holds 60 entries, five times the most one ping returns.
     */
    internal val locations = CircularQueue<LocationData>(
        MAX_LOCATIONS * 5
    )
    var pingInterval: Int = Int.MAX_VALUE

    val enabled get() = DeviceSecurityController.systemVersion > 6 && DeviceSecurityController.enableGpsTracking

    private val cacheScope = newSingleThreadContext("LocationCacheThread")

    fun add(position: AutoPlotPosition) {
        if (!enabled) {
            return
        }
        CoroutineScope(cacheScope).launch {
            val data = LocationData(position)
            // Appending only strictly newer times keeps the queue in ascending time order, so
            // last() is the newest entry.
            if (locations.isEmpty() || locations.last().time < data.time) {
                locations.add(data)
            }
        }
    }

    suspend fun getTrackingData (
        trackingSuccessTime: Long,
        trackingInterval: Int,
        ignoreDistance: Boolean
    ): List<LocationData> = withContext(cacheScope) {
        // Exit if there are no new locations
        if (locations.isEmpty() || locations.last().time <= trackingSuccessTime) {
            return@withContext emptyList()
        }
        // If interval is zero then this is a single ping
        if (trackingInterval <= 0) {
            AnalyticsController.log("LocationCache", "trackingInterval: $trackingInterval ")
            return@withContext listOf(locations.last())
        }
        // Filter locations
        val trackingData = mutableListOf<LocationData>()
        val locationsToUse = locations.filter { it.time > trackingSuccessTime }
        // Walks newest to oldest, keeping a point only if it is at least trackingInterval seconds
        // older than the last kept one and, unless ignoreDistance, at least 100 away by
        // distanceTo. With interval 30 and times 100000, 80000 and 60000 ms, it keeps 100000,
        // skips 80000 (20000 < 30000) and keeps 60000. The result is newest first.
        for (location in locationsToUse.reversed()) {
            if (trackingData.isEmpty()) {
                trackingData.add(location)
            }
            else {
                val lastLocation = trackingData.last()
                if (
                    lastLocation.time - location.time >= trackingInterval * 1000 &&
                    (ignoreDistance || lastLocation.distanceTo(location) >= 100)
                ) {
                    trackingData.add(location)
                }
            }
            // Max locations send on a ping
            if (trackingData.size >= MAX_LOCATIONS) {
                break
            }
        }

        return@withContext trackingData
    }
}
