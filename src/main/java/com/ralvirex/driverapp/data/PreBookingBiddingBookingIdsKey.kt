package com.ralvirex.driverapp.data

import java.io.Serializable

/**
 * The filter a prebooking id list was fetched with (pickup and drop-off zones, pickup time
 * window); the lists fetched are kept under it. Null parts mean no filter on them.
 */
class PreBookingBiddingBookingIdsKey(
    @JvmField var pickupZones: Array<Short>? = null,
    @JvmField var dropOffZones: Array<Short>? = null,
    @JvmField var from: String? = null,
    @JvmField var to: String? = null
) : Serializable {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PreBookingBiddingBookingIdsKey) return false
        return pickupZones.contentEquals(other.pickupZones) &&
            dropOffZones.contentEquals(other.dropOffZones) &&
            from == other.from && to == other.to
    }

    override fun hashCode(): Int {
        var result = pickupZones.contentHashCode()
        result = 31 * result + dropOffZones.contentHashCode()
        result = 31 * result + (from?.hashCode() ?: 0)
        result = 31 * result + (to?.hashCode() ?: 0)
        return result
    }
}
