package com.ralvirex.driverapp.data

import com.ralvirex.driverservice.RalvirexZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

/**
 * Job 35: a zone update counts as a change only when the zone's counts differ, and a broadcast
 * page the service did not send reads as 0.
 */
class TimedRalvirexZoneTest {

    private fun zone(bookings: ByteArray) = TimedRalvirexZone().apply {
        zone = RalvirexZone().apply {
            ZoneId = 12
            Name = "Station"
            Bookings = bookings
            Vehicles = byteArrayOf(3, 0)
        }
    }

    @Test
    fun changesAreTheCountsNotTheInstance() {
        val stored = zone(byteArrayOf(1, 2))
        assertEquals(stored, zone(byteArrayOf(1, 2)))
        assertNotEquals(stored, zone(byteArrayOf(1, 3)))

        assertEquals(2.toByte(), stored.getBookings(1))
        assertEquals(0.toByte(), stored.getBookings(5))
        assertEquals(0.toByte(), stored.getAdvancedBookings1(0))
    }
}
