package com.ralvirex.driverapp.meter

import android.view.View
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.checkItem
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.controllers.MeterController
import com.ralvirex.driverapp.controllers.TaxiStateController
import com.ralvirex.driverapp.interrupt.BaseInterrupt.InterruptTags
import com.ralvirex.driverapp.offers.MainScreen
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverservice.RalvirexMeterState.Mode
import com.ralvirex.driverservice.RalvirexStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.mono.DriverService

/** Job 43: the internal meter on the Mono stand-in: tariff, hire, fare and extras, waiting, stop and clear. */
@RunWith(RobolectricTestRunner::class)
class InternalMeterTest {

    @After
    fun close() = MainScreen.close()

    @Test
    fun hiredMeterRunsOnTheChosenTariffUntilCleared() {
        val service = DriverService.get().apply {
            tariffNames += listOf("Day", "Night")
            meter.State = Mode.NOT_INITIALISED   // the meter waits for its timetable
        }
        val main = MainScreen.open()
        fun click(id: Int) = main.findViewById<View>(id).performClick().also { StartHarness.pump() }

        TaxiStateController.goToNextState()   // on a job: the meter shows
        StartHarness.pump()
        click(R.id.clickLayout)   // a tap on the meter asks for the timetable
        click(R.id.tariffButton)
        val tariffs = MainScreen.dialog(main, InterruptTags.TARIFF_LIST)
        tariffs.checkItem(1)
        tariffs.getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals("Night", service.meter.TariffName)
        click(R.id.startButton)
        assertTrue(StartHarness.pumpUntil { service.meter.State == Mode.HIRED })

        service.meterChanged(1250, 3200, 0)
        MeterController.setExtras(150)   // the extras overlay's OK
        assertTrue(StartHarness.pumpUntil { MeterController.getTotal() == 1400 })

        click(R.id.waitButton)
        assertTrue(StartHarness.pumpUntil { MeterController.isWaiting() })
        click(R.id.pauseButton)
        assertTrue(StartHarness.pumpUntil { service.meter.State == Mode.STOPPED_NO_MINIMUM })
        service.status(RalvirexStatus().apply { Status = RalvirexStatus.StatusType.CLEAR })   // the driver goes clear
        assertTrue(StartHarness.pumpUntil { service.meter.State == Mode.FOR_HIRE })
        assertEquals(1250, service.shiftTotals.Fares)
        assertEquals(150, service.shiftTotals.Extras)
    }
}
