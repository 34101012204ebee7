package com.ralvirex.driverapp.data

import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * A route on the map is cut back to where the driver is; the cached route it was
 * copied from stays whole.
 */
class RouteTest {

    @Test
    fun cropPathStartsTheRouteAtTheDriver() {
        val a = LatLng(51.500, -0.100)
        val b = LatLng(51.510, -0.100)
        val c = LatLng(51.520, -0.100)
        val d = LatLng(51.530, -0.100)
        val cached = Route(listOf(a, b, c, d), 3300, 600, null)

        val driver = LatLng(51.515, -0.1001)
        val cropped = cached.copy()
        cropped.cropPath(driver)

        assertEquals(listOf(driver, c, d), cropped.points)
        assertEquals(listOf(a, b, c, d), cached.points)
        assertEquals(3300L, cropped.distance)
    }
}
