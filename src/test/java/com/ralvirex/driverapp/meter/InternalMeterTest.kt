package com.ralvirex.driverapp.meter

import android.view.View
import android.widget.EditText
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.checkItem
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.controllers.MeterController
import com.ralvirex.driverapp.controllers.TaxiStateController
import com.ralvirex.driverapp.interrupt.BaseInterrupt.InterruptTags
import com.ralvirex.driverapp.offers.MainScreen
import com.ralvirex.driverapp.offers.OffersTestSupport
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.view.layout.frame.SwipeToAcceptLayout
import com.ralvirex.driverservice.RalvirexMeterState.Mode
import com.ralvirex.driverservice.RalvirexStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.mono.DriverService

/**
 * The internal meter on the Mono stand-in: tariff, hire, fare, waiting and stop; at the destination the extras
 * field that the tariff allows takes the extras, and the base's clear ends the hire.
 */
@RunWith(RobolectricTestRunner::class)
class InternalMeterTest {

    @After
    fun close() = MainScreen.close()

    @Test
    fun hiredMeterRunsOnTheChosenTariffUntilCleared() {
        val service = DriverService.get().apply {
            tariffNames += listOf("Day", "Night")
            tariffMaxExtras["Night"] = 500
            manualWaiting = true
            meter.State = Mode.NOT_INITIALISED   // the meter waits for its timetable
        }
        val main = MainScreen.open()
        fun click(id: Int) = main.findViewById<View>(id).performClick().also { StartHarness.pump() }

        OffersTestSupport.acceptedJobOnBoard(service, 7005)   // on a job: the meter shows
        StartHarness.pump()
        click(R.id.clickLayout)   // a tap on the meter asks for the timetable
        click(R.id.tariffButton)
        val tariffs = MainScreen.dialog(main, InterruptTags.TARIFF_LIST)
        tariffs.checkItem(1)
        tariffs.getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals("Night", service.meter.TariffName)
        click(R.id.startButton)
        assertTrue(StartHarness.pumpUntil { service.meter.State == Mode.HIRED })

        service.meterChanged(1250, 320_000, 0)

        assertTrue(main.findViewById<View>(R.id.waitButton).isShown)
        click(R.id.waitButton)
        assertTrue(StartHarness.pumpUntil { MeterController.isWaiting() })
        click(R.id.pauseButton)
        assertTrue(StartHarness.pumpUntil { service.meter.State == Mode.STOPPED_NO_MINIMUM })
        TaxiStateController.onLayoutSwiped(SwipeToAcceptLayout(main), main)   // at the destination
        fun extras() = main.findViewById<EditText>(R.id.etExtras)   // the extras overlay's field
        assertTrue(StartHarness.pumpUntil { extras()?.isShown == true })
        extras().setText("150")
        assertTrue(StartHarness.pumpUntil { MeterController.getTotal() == 1400 })
        service.status(RalvirexStatus().apply { Status = RalvirexStatus.StatusType.CLEAR })   // the driver goes clear
        assertTrue(StartHarness.pumpUntil { service.meter.State == Mode.FOR_HIRE })
        assertEquals(1250, service.shiftTotals.Fares)
        assertEquals(150, service.shiftTotals.Extras)
    }
}
