package com.ralvirex.driverapp.data

import com.ralvirex.driverservice.RalvirexZone
import java.util.Calendar

/**
 * A zone as the zone list shows it: the service's zone counts per broadcast page, when its
 * bookings last went up, and whether the list puts it first.
 */
class TimedRalvirexZone {
    lateinit var zone: RalvirexZone
    var lastBidUpdated: Calendar? = null
    var isPriority: Boolean = false

    /** The vehicle count of every broadcast page. */
    val allVehicles: ByteArray
        get() = zone.Vehicles ?: ByteArray(0)

    fun getBookings(page: Int): Byte = countOn(zone.Bookings, page)

    fun getAdvancedBookings1(page: Int): Byte = countOn(zone.AdvancedBookings1, page)

    fun getAdvancedBookings2(page: Int): Byte = countOn(zone.AdvancedBookings2, page)

    fun getVehicles(page: Int): Byte = countOn(zone.Vehicles, page)

    /** A page the service did not send counts as 0. */
    private fun countOn(counts: ByteArray?, page: Int): Byte = counts?.getOrNull(page) ?: 0

    /**
     * Equal when the zone data is the same: id, name and every count. The time stamp and priority
     * are not part of it.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TimedRalvirexZone) return false
        val a = zone
        val b = other.zone
        return a.ZoneId == b.ZoneId && a.Name == b.Name &&
            a.Bookings.contentEquals(b.Bookings) && a.Vehicles.contentEquals(b.Vehicles) &&
            a.AdvancedBookings1.contentEquals(b.AdvancedBookings1) &&
            a.AdvancedBookings2.contentEquals(b.AdvancedBookings2)
    }

    override fun hashCode(): Int = zone.ZoneId.toInt()
}
