package com.ralvirex.driverapp.meter

import com.ralvirex.driverapp.controllers.MeterController
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.util.Connection
import com.ralvirex.driverapp.util.RalvirexMessenger
import com.ralvirex.driverservice.RalvirexMeterState.Mode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 43: the internal meter on the Mono stand-in: tariff, hire, fare and extras, waiting, stop and clear. */
@RunWith(RobolectricTestRunner::class)
class InternalMeterTest {

    @Test
    fun hiredMeterRunsOnTheChosenTariffUntilCleared() {
        val service = ReadyDriverService.connect { tariffNames += listOf("Day", "Night") }

        Connection.selectTariffByName("Night")   // the tariff list's choice, then its start
        RalvirexMessenger.startMeter(null)
        assertTrue(StartHarness.pumpUntil { MeterController.isInternalMeterActive() })
        assertEquals("Night", MeterController.tariffName)

        service.meterChanged(1250, 3200, 0)
        MeterController.setExtras(150)
        assertTrue(StartHarness.pumpUntil { MeterController.getFare() == 1250 })
        assertEquals(1400, MeterController.getTotal())

        Connection.startMeterWaiting()   // the waiting button
        assertTrue(StartHarness.pumpUntil { MeterController.isWaiting() })

        RalvirexMessenger.stopMeter(true)
        assertTrue(StartHarness.pumpUntil { MeterController.meterState?.State == Mode.STOPPED })
        RalvirexMessenger.finishMeter(null)   // clear meter
        assertTrue(StartHarness.pumpUntil { MeterController.isForHire() })
        assertEquals(1250, service.shiftTotals.Fares)
        assertEquals(150, service.shiftTotals.Extras)
    }
}
