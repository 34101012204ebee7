package com.ralvirex.driverapp.zones

import androidx.lifecycle.Observer
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.controllers.PreBookingBidController
import com.ralvirex.driverapp.services.WebAPIConnection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.dispatch.DispatchServer

/**
 * Job 38: a bid on a prebooking is accepted; a bid on a second one at the same pickup time is refused
 * as an overridable conflict, with the booking id kept for the override, and the override then goes.
 */
@RunWith(RobolectricTestRunner::class)
class PrebookingBidTest {
    private val web = WebApiOnStandIn()

    @Before
    fun setUp() {
        web.start()
    }

    @After
    fun tearDown() {
        web.stop()
    }

    private fun waitFor(done: () -> Boolean) = web.waitFor(done)

    private fun bids() = DispatchServer.store().record("prebooking/bids")?.asJsonArray?.map { it.asJsonObject.get("id").asLong } ?: emptyList()

    @Test
    fun bidConflictAndOverride() {
        val logOn = WebAPIConnection.authenticate()
        waitFor { logOn in web.answers }
        val controller = PreBookingBidController.instance

        controller.bid(8001L)
        waitFor { bids() == listOf(8001L) }

        var error: Pair<Int, Long?>? = null
        controller.onErrorBid.observeForever(Observer { error = it })
        controller.bid(8002L)
        waitFor { error != null }
        assertEquals(R.string.prebookings_release_error_conflict_override to 8002L, error)

        controller.bid(8002L, overrideConflict = true)
        waitFor { bids() == listOf(8001L, 8002L) }
    }
}
