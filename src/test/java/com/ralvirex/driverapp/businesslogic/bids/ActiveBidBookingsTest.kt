package com.ralvirex.driverapp.businesslogic.bids

import android.app.Application
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.bids.models.ActiveBidBooking
import com.ralvirex.driverapp.businesslogic.testing.CoreTestSupport
import com.ralvirex.driverapp.businesslogic.testing.LoopbackBase
import com.ralvirex.driverapp.businesslogic.udp.packets.Packet
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Job 37 (the data-channel side): the base sends the active bid bookings (0x6A) and the app keeps
 * them as its list of bookings open for bids; the feature is on from then on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ActiveBidBookingsTest {
    private val base = LoopbackBase()

    @After
    fun close() = base.close()

    @Test
    fun activeBidBookingsFromTheBaseAreListed() {
        CoreTestSupport.start()
        base.activate()

        // 0x6A, 2 bookings: 7001 (compressed long 0x20 0x1B 0x59) row version 3, last orders;
        // 12 row version 1.
        base.send(Packet.HeaderControlBits.AckReceived.value.toInt(),
            byteArrayOf(0x6A, 2, 0x20, 0x1B, 0x59, 3, 1, 12, 1, 0))

        assertTrue(CoreTestSupport.waitFor {
            ActiveBidBookingController.list == listOf(ActiveBidBooking(7001, 3, 1), ActiveBidBooking(12, 1, 0))
        })
        assertTrue(ApiConfiguration.activeBidsEnabled)
    }
}
