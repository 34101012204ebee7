package com.ralvirex.driverapp.meter

import com.ralvirex.driverapp.businesslogic.base.controllers.Authenticate
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.base.utils.DriverSettings
import com.ralvirex.driverapp.clover.CloverConnectViewModel
import com.ralvirex.driverapp.clover.CloverConnectViewModel.State
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.zones.WebApiOnStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Job 47: Clover connect: a terminal id typed on the screen is authorised with the office, found on the
 * Clover cloud and kept as the selected device.
 */
@RunWith(RobolectricTestRunner::class)
class CloverConnectTest {

    @Test
    fun terminalFoundOnTheCloudIsKept() {
        ReadyDriverService.connect()
        val web = WebApiOnStandIn().apply { start() }
        assertEquals(0, runBlocking { Authenticate.perform()!!.error })   // the driver is logged on by then
        ApiConfiguration._driverSettings = DriverSettings(cloverAPIURL = "https://clover.cloud.example")   // the office's settings

        val model = CloverConnectViewModel()
        model.addDevice("Cab 1001", "C043UQ03550001", StartHarness.app)
        web.waitFor { model.state.value == State.SuccessfullySelectedDevice && SettingsController.cloverDeviceId != null }   // the id is kept just after
        assertEquals("C043UQ03550001", SettingsController.cloverDeviceId)
        web.stop()
    }
}
