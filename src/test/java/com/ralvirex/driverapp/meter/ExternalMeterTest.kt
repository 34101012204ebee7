package com.ralvirex.driverapp.meter

import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import com.ralvirex.driverapp.controllers.MeterController
import com.ralvirex.driverapp.controllers.TaxiStateController
import com.ralvirex.driverapp.controllers.TaxiStateController.TaxiState
import com.ralvirex.driverapp.offers.MainScreen
import com.ralvirex.driverapp.offers.OffersTestSupport
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.view.layout.frame.SwipeToAcceptLayout
import com.ralvirex.driverservice.IRalvirexService.ExternalMeterState
import com.ralvirex.driverservice.RalvirexConfig
import com.ralvirex.driverservice.RalvirexMeterState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.mono.DriverService

/**
 * An external meter on the phone's USB port, taking MDT extras: at the start the driver service asks the app for
 * its USB transport, which asks for the attached meter's permission; the drop-off's swipe asks the running meter
 * for its fare, which reaches the meter controller; the swipe at the destination sends the fare and the meter
 * goes off.
 */
@RunWith(RobolectricTestRunner::class)
class ExternalMeterTest {

    @After
    fun close() = MainScreen.close()

    @Test
    fun dropOffTakesTheExternalMetersFare() {
        val service = DriverService.get().apply {
            config.Meter = RalvirexConfig.MeterConnection.EXTERNAL_DEFAULT
            config.MeterMdtExtras = true
        }
        val meterOnUsb = UsbAccessory("Meters Ltd", "Taximeter", "fare meter", "1.0", "", "0001")
        shadowOf(StartHarness.app.getSystemService(UsbManager::class.java)).setAttachedUsbAccessory(meterOnUsb)
        val main = MainScreen.open()
        assertNotNull(service.usbTransport)
        assertTrue("Connecting..." in service.usbLog)   // the transport asked for the accessory's permission
        OffersTestSupport.acceptedJobOnBoard(service, 7001)   // picked up
        service.meter.State = RalvirexMeterState.Mode.HIRED   // the meter in the car is hired and running
        service.meter.Extras = 200
        service.meterChanged(1850, 5400, 0)
        assertTrue(StartHarness.pumpUntil { MeterController.isExternalMeterActive() && TaxiStateController.currentState == TaxiState.POB_DROPOFF })

        TaxiStateController.onLayoutSwiped(SwipeToAcceptLayout(main), main)   // drop-off
        assertTrue(StartHarness.pumpUntil { MeterController.externalMeterFare == 1850 })
        assertEquals(200, MeterController.externalMeterExtras)
        assertEquals(ExternalMeterState.OFF_PENDING, service.externalMeterState)
        assertEquals(TaxiState.ARRIVED_AT_DESTINATION, TaxiStateController.currentState)
        TaxiStateController.onLayoutSwiped(SwipeToAcceptLayout(main), main)   // at the destination
        assertTrue(StartHarness.pumpUntil { service.externalMeterState == ExternalMeterState.OFF })
    }
}
