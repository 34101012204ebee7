package com.ralvirex.driverapp.meter

import com.ralvirex.driverapp.controllers.MeterController
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.util.Connection
import com.ralvirex.driverservice.IRalvirexService.ExternalMeterState
import com.ralvirex.driverservice.RalvirexConfig
import com.ralvirex.driverservice.RalvirexMeterState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Job 44: with an external meter taking MDT extras, the drop-off asks the running meter for its fare,
 * which reaches the meter controller; at the destination the fare is sent and the meter goes off.
 */
@RunWith(RobolectricTestRunner::class)
class ExternalMeterTest {

    @Test
    fun dropOffTakesTheExternalMetersFare() {
        val service = ReadyDriverService.connect {
            config.Meter = RalvirexConfig.MeterConnection.EXTERNAL_DEFAULT
            config.MeterMdtExtras = true
        }
        service.meter.State = RalvirexMeterState.Mode.HIRED   // the meter in the car is hired and running
        service.meter.Extras = 200
        service.meterChanged(1850, 5400, 0)
        assertTrue(StartHarness.pumpUntil { MeterController.isExternalMeterActive() })

        Connection.requestExternalMeterFare()   // StatePobDropOff's swipe
        assertTrue(StartHarness.pumpUntil { MeterController.externalMeterFare == 1850 })
        assertEquals(200, MeterController.externalMeterExtras)

        assertTrue(Connection.canSendExternalMeterFare())   // StateArrivedAtDestination
        Connection.sendExternalMeterFare()
        assertEquals(ExternalMeterState.OFF, Connection.getExternalMeterState())
    }
}
