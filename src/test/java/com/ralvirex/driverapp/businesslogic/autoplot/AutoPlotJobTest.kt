package com.ralvirex.driverapp.businesslogic.autoplot

import android.app.Application
import com.ralvirex.driverapp.businesslogic.SystemTime
import com.ralvirex.driverapp.businesslogic.base.services.SocketClient
import com.ralvirex.driverapp.businesslogic.gps.controllers.GpsController
import com.ralvirex.driverapp.businesslogic.gps.utils.GeoUtility
import com.ralvirex.driverapp.businesslogic.taxidatasource.AutoPlotController
import com.ralvirex.driverapp.businesslogic.testing.CoreTestSupport
import com.ralvirex.driverapp.businesslogic.testing.CoreTestSupport.waitFor
import com.ralvirex.driverapp.businesslogic.testing.LoopbackBase
import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages
import com.ralvirex.driverapp.businesslogic.base.datastructures.ByteReader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Job 23: with auto-plotting switched on by the driver service, GPS fixes that put the car in
 * another zone than its status zone (twice) make the app send an AutoPlot message with the position.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AutoPlotJobTest {
    private val base = LoopbackBase()

    @After
    fun close() {
        AutoPlotHandler.stop()
        base.close()
    }

    @Test
    fun fixesInANewZoneSendAnAutoPlot() {
        CoreTestSupport.start()
        base.activate()
        CoreTestSupport.zone = 7
        AutoPlotController.updateAutoPlottingState(true)

        val now = SystemTime.now
        GpsController.onLocationReceived(now, 51.5, -0.12, 10f, 0f, 0.0)
        assertTrue(waitFor { GpsController.getCurrentGpsPosition().suggestedZone == 7 })
        Thread.sleep(5500) // autoplot checks are spaced 5 s apart
        GpsController.onLocationReceived(now + 1000, 51.5001, -0.12, 10f, 0f, 0.0)

        val plot = base.receive()
        assertEquals(GlobalMessages.MobileToBaseMessage.AutoPlot.byte, plot.data.first())
        assertEquals(GeoUtility.degreesToMilliArcSeconds(51.5001), ByteReader(plot.data.copyOfRange(1, 5)).readInt())
        assertTrue(SocketClient.awaitingAckFlow.value)
    }
}
