/*
 * Decides when to send the device's auto-plot position and sends it through AutoPlotController.
 * start subscribes to GPS position updates and arms timer jobs. Position updates, status messages,
 * ack/nak replies and timer expiries all go through startCheckJobSent. That method merges these
 * requests into one check job, spaced at least 5 seconds after the previous check. The job calls
 * sendAutoPlot, which sends when a trigger fires and the send is not blocked; after a send with a
 * fix it resets triggers and rearms the timers and status wait, while stop cancels every job.
 */
package com.ralvirex.driverapp.businesslogic.autoplot

import com.ralvirex.driverapp.businesslogic.SystemTime
import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.devicesecurity.controllers.DeviceSecurityController
import com.ralvirex.driverapp.businesslogic.gps.controllers.GpsController
import com.ralvirex.driverapp.businesslogic.gps.models.AutoPlotPosition
import com.ralvirex.driverapp.businesslogic.gps.utils.CoroutinesUtility
import com.ralvirex.driverapp.businesslogic.parameters.AutoPlotParameters
import com.ralvirex.driverapp.businesslogic.taxidatasource.AutoPlotController
import com.ralvirex.driverapp.businesslogic.udp.controllers.SocketActivationController
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

object AutoPlotHandler {

    private const val invalidGpsWarnTime = 2 * 60 * 1000L // 2 mins
    /**
     * Used only as the argument to AutoPlotDistanceTrigger, which is created only when mode
     * contains Distance.
     */
    private const val refreshDistance = 1000000
    private const val longWaitDelay = 15 * 60 * 1000L // 15 mins
    private const val maxDelay = 5 * 1000L // 5 secs
    private const val statusWaitDelay = 30 * 1000L // 30 secs

    private const val Tag = "AutoPlotHandler"

    /**
     * Filled once, from init through createTriggers; sendAutoPlot sends when any of these returns
     * true from check.
     */
    private val triggers = mutableListOf<AutoPlotTrigger>()

    /**
     * Switched to Proximity in createTriggers before any trigger is built, and not changed
     * afterwards.
     */
    private var mode = AutoPlotParameters.AutoPlotModeType.TimeAndProximity

    var started: Boolean = false
    private set

    private var checkJob: Job? = null
    private var invalidGpsJob: Job? = null

    private var waitForTimeJob: Job? = null

    private var waitForStatusJob: Job? = null

    private var listenerForGpsUpdates: Job? = null

    private var statusMode: Int = 0
    /**
     * Passed to every trigger check; set by statusReceived and reset to 0 when the status wait
     * times out.
     */
    private var statusZone: Int = 0
    /**
     * While true, sendAutoPlot returns without sending.
     */
    private var waitForStatus = false

    private var position: AutoPlotPosition? = null

    /**
     * Set at object creation, so the first check can wait up to 5 seconds.
     */
    private var lastUpdateSent: Long = SystemTime.now

    init {
        createTriggers()
    }

    fun start() {
        // Does nothing if already started or if locationUpdateEnabled is set; startCheckJobSent
        // also stops the handler once that flag becomes true.
        if (!started && !DeviceSecurityController.locationUpdateEnabled) {
            AnalyticsController.log(Tag, "AutoPlot start")
            started = true

            restartTriggers()
            startCheckJobSent()
            createTimeWaitJobs()

            // The emitted value is ignored; newPositionReceived reads the current position from
            // GpsController itself.
            listenerForGpsUpdates = CoroutinesUtility.IOScope().launch {
                GpsController.autoPlotPositionData.collectLatest {
                    newPositionReceived()
                }
            }
        }
    }

    fun stop() {
        if (!started) return

        AnalyticsController.log(Tag, "AutoPlot stop")
        started = false

        // Cleared here because cancelling waitForStatusJob skips the code that would reset it, and
        // a stale true would block sends after the next start.
        waitForStatus = false
        checkJob?.cancel()
        invalidGpsJob?.cancel()
        waitForTimeJob?.cancel()
        waitForStatusJob?.cancel()
        listenerForGpsUpdates?.cancel()

        checkJob = null
        invalidGpsJob = null
        waitForTimeJob = null
        waitForStatusJob = null
        listenerForGpsUpdates = null
    }

    fun statusReceived(mode: Int, zone: Int) {
        AnalyticsController.log(Tag, "AutoPlot statusReceived: mode:$mode zone:$zone")
        statusMode = mode
        statusZone = zone

        // Only a non-zero mode ends a pending status wait; a status with mode 0 still updates the
        // stored zone but keeps sends blocked.
        if (mode != 0) {
            waitForStatus = false
            waitForStatusJob?.cancel()
            waitForStatusJob = null
        }

        if (!started) return

        AnalyticsController.log(Tag, "AutoPlot statusReceived startCheckJobSent()")
        startCheckJobSent()
    }

    fun ackOrNakReceived() {
        if (!started) return

        AnalyticsController.log(Tag, "AutoPlot ackOrNakReceived")
        startCheckJobSent()
    }

    private fun newPositionReceived() {

        position = GpsController.getCurrentGpsPosition()

        AnalyticsController.log(Tag,  "AutoPlot newPositionReceived position: $position")
        AnalyticsController.log(Tag,  "AutoPlot newPositionReceived newZone: ${position?.suggestedZone} currentZone: $statusZone")

        // The position is stored even while stopped, so the first check after start has data.
        if (!started) return

        AnalyticsController.log(Tag, "AutoPlot newPositionReceived startCheckJobSent()")
        startCheckJobSent()
    }

    private fun resetTriggerData(position: AutoPlotPosition) {
        triggers.forEach { trigger ->
            trigger.reset(position)
        }
    }

    private fun restartTriggers() {
        triggers.forEach { trigger ->
            trigger.restart()
        }
    }

    private fun createTimeWaitJobs() {

        // In Time mode this forces a check 15 minutes after arming, even without new positions.
        if (mode.contains(AutoPlotParameters.AutoPlotModeType.Time)) {
            waitForTimeJob?.cancel()
            waitForTimeJob = CoroutinesUtility.IOScope().launch {
                delay(longWaitDelay)
                waitForTimeJob = null
                startCheckJobSent()
            }
        }

        invalidGpsJob?.cancel()
        // Armed in every mode; it forces a check 2 minutes after arming so the invalid-GPS trigger
        // can be evaluated.
        invalidGpsJob = CoroutinesUtility.IOScope().launch {
            delay(invalidGpsWarnTime)
            invalidGpsJob = null
            startCheckJobSent()
        }
    }

    private fun createTriggers() {
        // Runs only once, from init, so later changes to enableGpsTracking do not change the
        // trigger set.
        if (DeviceSecurityController.enableGpsTracking) {
            mode = AutoPlotParameters.AutoPlotModeType.Proximity
        }

        if (mode.contains(AutoPlotParameters.AutoPlotModeType.Distance))
            triggers.add(AutoPlotDistanceTrigger(refreshDistance))

        if (mode.contains(AutoPlotParameters.AutoPlotModeType.Time))
            triggers.add(AutoPlotTimeTrigger(longWaitDelay))

        if (mode.contains(AutoPlotParameters.AutoPlotModeType.Proximity))
            triggers.add(AutoPlotProximityTrigger())

        // Added in every mode.
        triggers.add(AutoPlotInvalidGpsTrigger(invalidGpsWarnTime))
    }

    /**
     * Synchronized because callbacks and timer coroutines call this concurrently; the test and the
     * launch of checkJob must not interleave.
     */
    @Synchronized
    private fun startCheckJobSent() {
        if (DeviceSecurityController.locationUpdateEnabled) {
            stop()
            return
        }

        // A pending check reads state only when it runs, so extra requests are merged into it.
        if (checkJob?.isActive == true) {
            return
        }

        AnalyticsController.log(Tag, "AutoPlot startCheckJobSent LAUNCH!")

        checkJob?.cancel()
        checkJob = CoroutinesUtility.IOScope().launch {
            // send autoplot after at least 5 secs from last sent
            var delay = maxDelay - (SystemTime.now - lastUpdateSent)
            delay = delay.coerceAtLeast(0L)

            AnalyticsController.log(Tag, "AutoPlot startCheckJobSent delay before $delay")

            delay(delay)
            AnalyticsController.log(Tag, "AutoPlot startCheckJobSent delay after $delay")

            // Records the time of the check even when sendAutoPlot then decides not to send.
            lastUpdateSent = SystemTime.now

            // Cleared before sending, so a request made during sendAutoPlot launches a new job
            // instead of being merged into this one.
            checkJob = null

            sendAutoPlot()
        }
    }

    private fun createWaitForStatusJob() {
        // only used in proximity mode
        if (!mode.contains(AutoPlotParameters.AutoPlotModeType.Proximity)) return

        // Sends stay blocked until a status with a non-zero mode arrives or 30 seconds pass.
        waitForStatus = true

        waitForStatusJob?.cancel()
        waitForStatusJob = CoroutinesUtility.IOScope().launch {
            delay(statusWaitDelay)

            waitForStatusJob = null
            waitForStatus = false
            // On timeout the zone is treated as unknown (0) before the re-check.
            statusZone = 0

            startCheckJobSent()
        }
    }

    private fun sendAutoPlot() {
        try {
            AnalyticsController.log(
                Tag,
                "sendAutoPlot: waitForStatus $waitForStatus SocketActivationController.isAuthorised: ${SocketActivationController.isAuthorised()} position: $position statusZone: $statusZone"
            )

            if (waitForStatus) return
            if (!SocketActivationController.isAuthorised()) return

            val position = position ?: return

            val gpsFix = position.haveFix

            // any stops at the first trigger that returns true, so later triggers are not checked
            // in that round.
            val doSend = triggers.any { trigger ->
                trigger.check(position, gpsFix, statusZone)
            }

            AnalyticsController.log(Tag, "based on triggers sendAutoPlot: $doSend")

            if (doSend) {
                AnalyticsController.log(Tag, "Sending AutoPlot GPS: $gpsFix")
                // Without a fix, the triggers are not reset and no status wait is armed; only the
                // timers are rearmed.
                if (!gpsFix) {
                    AnalyticsController.log(
                        Tag,
                        "Sending sendAutoPlotInvalid: suggestedZone ${position.suggestedZone} status zone: $statusZone"
                    )

                    AutoPlotController.sendAutoPlotInvalid(position)

                    createTimeWaitJobs()
                } else {
                    AnalyticsController.log(
                        Tag,
                        "Sending sendAutoPlot: suggestedZone ${position.suggestedZone} status zone: $statusZone"
                    )

                    AutoPlotController.sendAutoPlot(position)

                    resetTriggerData(position)
                    createTimeWaitJobs()
                    createWaitForStatusJob()
                }
            }
        } catch (t: Throwable) {
            // Any failure is logged and swallowed, so the calling check job ends normally.
            AnalyticsController.log(Tag, "sendAutoPlot: ERROR: ${t.message}")
        }
    }
}
