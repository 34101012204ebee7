package com.ralvirex.driverapp.controllers

import android.location.Location
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverservice.RalvirexZonePolygon
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import java.util.ArrayList
import java.util.Calendar

object ZoneDistanceController {
    interface Listener {
        fun onDistancesUpdated(distances: Map<Short, Float>)
    }

    @JvmStatic
    var distances: MutableMap<Short, Float> = mutableMapOf()
        private set

    private val observers = mutableListOf<Listener>()
    private var locations = mapOf<Short, List<Location>>()
    private var centers = mapOf<Short, LatLng>()

    private var prevFrom: Location? = null
    private var prevTime: Calendar? = null

    // comparison helper
    private var prevSize = 0

    @JvmStatic
    fun setZones(polygons: ArrayList<RalvirexZonePolygon>) {
        // Clearing the previous state forces the next calculateDistances to recompute, whatever
        // the elapsed time or movement.
        prevTime = null
        prevFrom = null
        prevSize = 0

        // Locations must be built first because distances and centers both read them.
        calculateLocations(polygons)
        calculateDistances()
        calculateCenters()
    }

    @JvmStatic
    fun getDistance(zoneId: Short): Float? {
        return distances[zoneId]
    }

    @JvmStatic
    fun getCenter(zoneId: Short): LatLng? {
        return centers[zoneId]
    }

    fun calculateDistances() {
        val currentLocation = LocationController.location

        // Guard early without indenting the common case
        if (locations.isEmpty() || currentLocation == null) return

        val currentTime = Calendar.getInstance()

        val currentSize = locations.size
        // only recalculate every 30 seconds and only recalculate if the location changed sufficiently
        // OR if more areas received
        if (prevSize != currentSize || prevTime == null || currentTime.timeInMillis - prevTime!!.timeInMillis >= 30000) {
            if (prevSize != currentSize || prevFrom == null || currentLocation.distanceTo(prevFrom!!) >= 50f) {
                prevTime = currentTime
                prevFrom = currentLocation
                prevSize = currentSize

                // The map is refilled in place, so observers receive this same instance each time.
                distances.clear()

                for ((key, locArray) in locations) {
                    // Zones with fewer than three points are skipped and get no entry.
                    if (locArray.size <= 2) continue

                    if (contains(locArray, currentLocation)) {
                        // Inside the zone counts only if every zone point is within 100km
                        if (locArray.all { currentLocation.distanceTo(it) <= 100_000f })
                            distances[key] = 0f
                        else
                            distances.remove(key)
                        continue
                    }

                    // Starting from the last point closes the polygon, so the edge from last to
                    // first is measured too.
                    var prev = locArray.last()
                    var shortestDistance = Float.MAX_VALUE

                    // check each line segment for proximity to current location
                    locArray.forEach { next ->
                        val currentDistance = getDistance(prev, next, currentLocation)
                        if (currentDistance < shortestDistance) {
                            shortestDistance = currentDistance
                        }

                        prev = next
                    }

                    distances[key] = shortestDistance
                }

                notifyAllObservers()
            }
        }
    }

    @JvmStatic
    fun attach(observer: Listener) {
        observers.add(observer)
    }

    @JvmStatic
    fun remove(observer: Listener) {
        observers.remove(observer)
    }

    fun notifyAllObservers() {
        for (observer in observers.toList()) {
            observer.onDistancesUpdated(distances)
        }
    }

    //region Helpers

    private fun calculateLocations(polygons: ArrayList<RalvirexZonePolygon>) {
        val newLocations = mutableMapOf<Short, List<Location>>()

        for (polygon in polygons) {
            val locArray = mutableListOf<Location>()
            for (point in polygon.Points)
                // Each point becomes a Location with an empty provider name.
                locArray.add(UtilMethods.toLocation("", point.Latitude, point.Longitude))

            // If two polygons share a ZoneId, the later one replaces the earlier.
            newLocations[polygon.ZoneId] = locArray
        }

        locations = newLocations
    }

    private fun calculateCenters() {
        val newCenters = mutableMapOf<Short, LatLng>()

        for ((key, loc) in locations) {
            val builder: LatLngBounds.Builder = LatLngBounds.Builder()

            // The center is the middle of the bounding box, not the polygon centroid. build()
            // needs at least one included point.
            val points = loc.mapNotNull { UtilMethods.toLatLng(it) }
            if (points.isEmpty()) continue
            points.forEach { builder.include(it) }

            newCenters[key] = builder.build().center
        }

        centers = newCenters
    }

    /**
     * Calculates distance between a line segment and a point
     * @param pointA start of the segment
     * @param pointB end of the segment
     * @param pointC the point
     * @return the distance to the shortest perpendicular or nearest point if perpendicular does not
     * exist
     */
    private fun getDistance(pointA: Location, pointB: Location, pointC: Location): Float {
        // ac holds the distance A to C, ab the segment length A to B, and bc the distance B to C.
        val ac = pointA.distanceTo(pointC)
        val ab = pointA.distanceTo(pointB)
        val bc = pointB.distanceTo(pointC)

        // segment is short compared to the distances, use the nearest end
        if (ab < Math.min(ac, bc) / 5) {
            return Math.min(ac, bc)
        }

        // point is about equally far from both ends
        if (Math.abs(ac - bc) < 100) {
            val t = (ac.toDouble() * ac + ab.toDouble() * ab - bc.toDouble() * bc) / (2.0 * ab)
            if (t >= 0 && t <= ab) return Math.sqrt(Math.max(0.0, ac.toDouble() * ac - t * t)).toFloat()
        }

        // p is the semi-perimeter for Heron's formula. For sides 3, 4, 5: p = 6, area =
        // sqrt(6*3*2*1) = 6, and the height over the side of 5 is 2*6/5 = 2.4.
        val p = (ac + ab + bc) / 2

        val area = Math.sqrt((p * (p - ac) * (p - ab) * (p - bc)).toDouble())

        // find the nearest point if it is a corner this is the straight line distance otherwise if at
        // an angle this is the closest perpendicular
        return when {
            // If the angle at A is right or obtuse, A is the nearest point of the segment.
            Math.acos(((ab * ab + ac * ac - bc * bc) / (2 * ab * ac)).toDouble()) >= 0.5 * Math.PI -> ac
            // The same test at B makes B the nearest point.
            Math.acos(((ab * ab + bc * bc - ac * ac) / (2 * ab * bc)).toDouble()) >= 0.5 * Math.PI -> bc
            // otherwise use the triangle height from the area (Heron's Formula)
            else -> (2 * (area / ab)).toFloat()
        }
    }

    /**
     * Checks if a location lies within an closed area
     * @param locArray a list of locations that define an area
     * @param location a location
     * @return true if and only if the point lies within the area
     */
    private fun contains(locArray: List<Location>, location: Location?): Boolean {
        // A null location or a polygon with no points counts as outside.
        if (location == null || locArray.isEmpty()) {
            return false
        }

        // Checks if a location lies within an enclosed area of lat and lons
        val polygon = locArray.toList()

        // Ray casting: each edge crossing toggles the parity, and an odd count means inside.
        var oddNodes = false
        val x = location.longitude
        var prev = polygon[polygon.size - 1]

        for (next in polygon) {
            var prevX = prev.longitude
            var nextX = next.longitude
            var difference = nextX - prevX

            // If the prev and next is on different sides of +- 180 meaning that difference > 180
            // first determine side of prev
            if (Math.abs(difference) > 180) {
                if (x > 0) {
                    // Here it does not matter if prev X > or < than 0 because it will not change the sign when adding 360
                    while (prevX < 0) prevX += 360
                    // next X will have different sign of X therefore we also add 360
                    while (nextX < 0) nextX += 360
                } else {
                    // Here it does not matter if prev X > or < than 0 because it will not change the sign when subtracting 360
                    while (prevX > 0) prevX -= 360
                    // next X will have different sign of X therefore we also subtract 360
                    while (nextX > 0) nextX -= 360
                }
                difference = nextX - prevX
            }
            // When difference is 0, m is infinite, but the crossing test below is then false, so m
            // is never used.
            val m = (next.latitude - prev.latitude) / difference

            // count the edge if it crosses the point's longitude north of the point.
            if (prevX <= x && nextX > x || prevX >= x && nextX < x) {
                if (prev.latitude + m * (x - prevX) > location.latitude) {
                    oddNodes = !oddNodes
                }
            }

            // next iteration.
            prev = next
        }

        return oddNodes
    }
    //endregion
}
