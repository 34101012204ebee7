/*
 * Checks that the app and the meter companion app talk through broadcasts in both directions. The
 * companion's package is registered, and the service's meter connection is set to the companion,
 * before the main screen opens. A CLEAR status carrying call signs must come out as a call-sign
 * broadcast. Incoming meter-state broadcasts set the service's companion flag and external meter
 * state, and a finish-job broadcast sets its fare, extras and gratuity.
 */
package com.ralvirex.driverapp.meter

import android.content.Intent
import android.content.pm.PackageInfo
import androidx.core.os.bundleOf
import com.ralvirex.driverapp.offers.MainScreen
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverservice.IRalvirexService.ExternalMeterState
import com.ralvirex.driverservice.RalvirexConfig
import com.ralvirex.driverservice.RalvirexStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.mono.DriverService
import java.util.BitSet

/**
 * With the meter companion app on the device, its meter state and finished fare reach the driver
 * service, and a change of the driver's status is broadcast to it as the call sign.
 */
@RunWith(RobolectricTestRunner::class)
class MeterCompanionTest {

    @After
    fun closeMainScreen() = MainScreen.close()

    @Test
    fun companionBroadcastsReachTheServiceAndTheAppAnswers() {
        val app = StartHarness.app
        // Registers a package under the companion's name with the shadow package manager, so
        // lookups for that package find it.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = MeterCompanionBroadcastSenderService.METER_APP_PACKAGE })
        val service = DriverService.get().apply { config.Meter = RalvirexConfig.MeterConnection.METER_COMPANION }
        MainScreen.open()
        service.status(RalvirexStatus().apply {
            Status = RalvirexStatus.StatusType.CLEAR; CompletedJobStages = BitSet(); DriverCallsign = "D42"; VehicleCallsign = "V7"; ZoneName = ""
        })
        // Action and extra are matched together, so only the call sign from this status, D42,
        // passes.
        assertTrue(StartHarness.pumpUntil {
            shadowOf(app).broadcastIntents.any { it.action == "com.ralvirex.meterapp.METER_DRIVER_CALL_SIGN_ACTION" && it.getStringExtra("DriverCallSign") == "D42" }
        })

        // The stand-in keeps setMeterCompanionState(hired, stopped) as meterCompanionPresent and externalMeterState ON.
        app.sendBroadcast(Intent("com.ralvirex.meterapp.METER_STATE_ACTION")
            .putExtras(bundleOf("MeterReady" to true, "Hired" to true, "Stopped" to false)))
        assertTrue(StartHarness.pumpUntil { service.meterCompanionPresent })
        // Hired true with Stopped false leaves the external meter OFF, though the companion now
        // counts as present.
        assertEquals(ExternalMeterState.OFF, service.externalMeterState)
        app.sendBroadcast(Intent("com.ralvirex.meterapp.METER_STATE_ACTION")
            .putExtras(bundleOf("MeterReady" to true, "Hired" to true, "Stopped" to true)))
        assertTrue(StartHarness.pumpUntil { service.externalMeterState == ExternalMeterState.ON })

        // Distance goes in as a Long (0L) and the other values as Int; a Bundle getter of another
        // type returns its default.
        app.sendBroadcast(Intent("com.ralvirex.meterapp.FINISH_JOB_ACTION")
            .putExtras(bundleOf("Fare" to 1850, "Extras" to 200, "Gratuity" to 150, "WaitingTimeMinutes" to 0, "Distance" to 0L)))
        assertTrue(StartHarness.pumpUntil { service.meter.Fare == 1850 })
        assertEquals(200, service.meter.Extras)
        assertEquals(150, service.gratuity)
    }
}
