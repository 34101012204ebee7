/*
 * Tracks whether destination mode is on and, from its end time, schedules two main-thread timers:
 * a warning shortly before the end and a status query at the end. Listeners hear the warning and
 * the switch from on to off. Settings, addresses and home zone are read straight from
 * Configuration.driverDetails.
 */
package com.ralvirex.driverapp.controllers

import android.os.Handler
import android.os.Looper
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.util.RalvirexMessenger
import com.ralvirex.driverapp.util.Configuration
import kotlin.jvm.JvmStatic

object DestinationModeController {
    @JvmStatic
    val homeAddress: WebAPIConnection.RalvirexAddress?
        get() = Configuration.driverDetails.address

    fun onStatusChanged(newState: Boolean, endTime: Long) {
        // Only an on-to-off transition notifies listeners; isOn is updated last so these checks
        // see the previous state.
        if (isOn && !newState) {
            observers.toList().forEach { it.onDestinationModeEnds() }
        }
        if (!newState) {
            timeTracker.removeCallbacks(aboutToEndTimer)
            timeTracker.removeCallbacks(endingTimer)
        } else {
            // Timers are scheduled only when turning on from off, so a repeated on report keeps
            // the existing timers even if endTime changed.
            if (!isOn) {
                timeTracker.removeCallbacks(aboutToEndTimer)
                timeTracker.removeCallbacks(endingTimer)
                // Example: an end 5 minutes ahead gives 301000 ms, so the warning fires after
                // 241000 ms and the status query after 301000 ms. An end 30 seconds ahead gives
                // 31000 ms, so the warning is posted at once.
                var timeDiff = endTime - System.currentTimeMillis() + BUFFER_TIME
                if (timeDiff < 0) {
                    timeTracker.post(endingTimer)
                } else if (timeDiff < END_TIMER_INTERVAL) {
                    timeTracker.post(aboutToEndTimer)
                    timeTracker.postDelayed(endingTimer, timeDiff)
                } else {
                    timeTracker.postDelayed(aboutToEndTimer, timeDiff - END_TIMER_INTERVAL)
                    timeTracker.postDelayed(endingTimer, timeDiff)
                }
            }
        }
        isOn = newState
    }

    @JvmStatic
    fun attach(listener: DestinationModeTimerListener) {
        observers.add(listener)
    }

    @JvmStatic
    fun remove(listener: DestinationModeTimerListener) {
        observers.remove(listener)
    }

    @JvmStatic
    fun getDestinationModeSettings(): WebAPIConnection.DestinationModeSettings? {
        return Configuration.driverDetails?.destinationModeSettings
    }

    @JvmStatic
    fun getDestinationModeAddresses(): Array<WebAPIConnection.RalvirexAddress>? {
        return Configuration.driverDetails?.destinationModeSettings?.addresses
    }

    @JvmStatic
    fun getHomeZone(): Short {
        return homeAddress?.zone ?: 0
    }

    /**
     * Checked when the timer fires, so a driver who became busy or stopped working by then gets no
     * warning.
     */
    private fun aboutToEnd() {
        // Only warn while the driver is working and not busy
        if (!StatusController.isBusy && StatusController.isWorking && isOn) {
            observers.toList().forEach { it.onDestinationModeAboutToEnd() }
        }
    }

    @JvmStatic
    var isOn = false
        get() = field
    private val observers: MutableList<DestinationModeTimerListener> = ArrayList()
    private val timeTracker: Handler = Handler(Looper.getMainLooper())
    private val endingTimer = Runnable { RalvirexMessenger.queryStatus(null) }
    private val aboutToEndTimer = Runnable { aboutToEnd() }

    interface DestinationModeTimerListener {
        fun onDestinationModeAboutToEnd()
        fun onDestinationModeEnds()
    }

    private const val END_TIMER_INTERVAL: Long = 60000
    private const val BUFFER_TIME: Long = 1000
}
