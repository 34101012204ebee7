package com.ralvirex.driverapp.zones

import android.app.Application
import android.os.Looper
import com.ralvirex.driverapp.controllers.DestinationModeController
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Destination mode entered with an end time and left; leaving tells the listeners once and
 * cancels the time-out, so nothing fires after the end time has passed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DestinationModeTest {

    @Test
    fun enteredThenLeftEndsOnceAndCancelsTheTimeOut() {
        val events = mutableListOf<String>()
        DestinationModeController.attach(object : DestinationModeController.DestinationModeTimerListener {
            override fun onDestinationModeAboutToEnd() { events += "aboutToEnd" }
            override fun onDestinationModeEnds() { events += "ends" }
        })

        DestinationModeController.onStatusChanged(true, System.currentTimeMillis() + 90_000)
        assertTrue(DestinationModeController.isOn)
        // A repeated "on" keeps the running timers; "off" ends the mode.
        DestinationModeController.onStatusChanged(true, System.currentTimeMillis() + 10_000)
        DestinationModeController.onStatusChanged(false, 0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))

        assertEquals(listOf("ends"), events)
        assertEquals(false, DestinationModeController.isOn)
    }
}
