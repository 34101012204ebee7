/*
 * Checks Route in two ways. Calling cropPath on a copy replaces the points behind the driver with
 * the driver's own position, while the list of the route it was copied from and the distance stay
 * unchanged. A route calculation asked for through the driver service observer is answered exactly
 * once for each request id.
 */
package com.ralvirex.driverapp.data

import com.google.android.gms.maps.model.LatLng
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.offers.MainScreen
import com.ralvirex.driverapp.start.StartHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.mono.DriverService

/**
 * A route on the map is cut back to where the driver is; the cached route it was
 * copied from stays whole. A route the driver service asks for is answered once, with its own call.
 */
@RunWith(RobolectricTestRunner::class)
class RouteTest {

    @After
    fun close() = MainScreen.close()

    @Test
    fun cropPathStartsTheRouteAtTheDriver() {
        val a = LatLng(51.500, -0.100)
        val b = LatLng(51.510, -0.100)
        val c = LatLng(51.520, -0.100)
        val d = LatLng(51.530, -0.100)
        // Four points lie 0.01 degrees of latitude apart on one meridian, with 3300 as the
        // distance that cropping must keep.
        val cached = Route(listOf(a, b, c, d), 3300, 600, null)

        // At 51.515 the driver lies between b and c, so a and b are dropped and the driver becomes
        // the first point.
        val driver = LatLng(51.515, -0.1001)
        val cropped = cached.copy()
        cropped.cropPath(driver)

        assertEquals(listOf(driver, c, d), cropped.points)
        assertEquals(listOf(a, b, c, d), cached.points)
        assertEquals(3300L, cropped.distance)
    }

    @Test
    fun eachRouteTheDriverServiceAsksForIsAnsweredOnce() {
        val service = DriverService.get()
        MainScreen.open()
        ApiConfiguration.useGoogleDirections = true
        ApiConfiguration.googleAssetKey = "asset-key"

        assertTrue(service.observer.requestRouteCalculation(51.500, -0.100, 51.530, -0.100, 1))
        assertTrue(StartHarness.pumpUntil { service.routes.size == 1 })
        assertTrue(service.observer.requestRouteCalculation(51.500, -0.100, 51.530, -0.100, 2))
        assertTrue(StartHarness.pumpUntil { service.routes.size >= 2 })
        // The extra second gives a duplicate answer time to arrive before the check; the first
        // value of each answer is the request id passed as the last argument.
        StartHarness.pump(1000)
        assertEquals(listOf(1L, 2L), service.routes.map { it[0] })
    }
}
