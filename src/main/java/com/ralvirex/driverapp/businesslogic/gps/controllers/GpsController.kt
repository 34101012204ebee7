/*
 * Turns raw location readings into a current GPS position, classifying each as a full fix, an
 * estimated fix or no fix, and publishes it to a state flow, listeners, LocationCache and
 * XamarinController. onLocationReceived filters a reading and stores it as the pending position.
 * updatePosition then schedules a throttled copy into currentAutoPlotPosition about one second
 * later, and restarts a ten-second timer that resets the position if no newer reading arrives. All
 * state lives in mutable fields of this singleton, which IO coroutines and the main scope read and
 * write. initialise resets the pending position and starts both timers.
 */
package com.ralvirex.driverapp.businesslogic.gps.controllers

import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.base.controllers.XamarinController
import com.ralvirex.driverapp.businesslogic.devicesecurity.controllers.DeviceSecurityController
import com.ralvirex.driverapp.businesslogic.gps.models.AutoPlotPosition
import com.ralvirex.driverapp.businesslogic.gps.models.ExpandedGpsState
import com.ralvirex.driverapp.businesslogic.gps.models.GpsState
import com.ralvirex.driverapp.businesslogic.gps.models.LocationHolder
import com.ralvirex.driverapp.businesslogic.gps.models.LocationMode
import com.ralvirex.driverapp.businesslogic.gps.utils.bearingTo
import com.ralvirex.driverapp.businesslogic.gps.utils.CoroutinesUtility
import com.ralvirex.driverapp.businesslogic.gps.utils.GeoUtility
import com.ralvirex.driverapp.businesslogic.locationupdates.controllers.LocationUpdatesController
import com.ralvirex.driverapp.businesslogic.ping.controllers.LocationCache
import com.ralvirex.driverapp.businesslogic.taxidatasource.CommandEncoder
import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages

import kotlin.experimental.and

import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

object GpsController {

    /**
     * Same units as the speed passed to onLocationReceived; it gates both isVehicleMoving and
     * whether an incoming heading is trusted.
     */
    private const val MINIMUM_SPEED = 2.5
    /**
     * Compared with differences of utcTime, so utcTime is taken to be in milliseconds.
     */
    private const val PERSIST_TIME = 60 * 1000L
    private const val DATA_EXPIRY_TIME = 10 * 1000L // 10 seconds
    /**
     * Readings that arrive within this window are coalesced, and only the latest one is published.
     */
    private const val POSITION_UPDATE_RATE = 1000L

    /**
     * Non-null while a throttled copy is pending, so later readings do not schedule another.
     */
    internal var updatePositionJob: Job? = null
    /**
     * Restarted by every call to updatePosition, so expiry counts from the latest accepted
     * reading.
     */
    internal var positionExpiredJob: Job? = null

    internal val observers = mutableListOf<GpsListener>()

    /**
     * Latest accepted reading, not yet published; readers see currentAutoPlotPosition instead.
     */
    internal var position = AutoPlotPosition()
    internal var currentAutoPlotPosition = AutoPlotPosition()

    /**
     * Last point whose heading was trusted or derived, kept as the reference for slow readings.
     */
    private var lastValidHeading: Pair<LocationHolder, Double>? = null

    val autoPlotPositionData = MutableStateFlow(AutoPlotPosition())

    /**
     * Estimated fixes need the override flag, a systemVersion above 5 and the NoEstimatedFix bit
     * cleared in locationMode.
     */
    private val allowEstimated: Boolean
        get() = DeviceSecurityController.overrideVehicleParameters &&
                DeviceSecurityController.systemVersion > 5 &&
                (DeviceSecurityController.locationMode.value and LocationMode.NoEstimatedFix.value) == 0.toByte()

    @JvmStatic
    val state: GpsState
        get() = when (currentAutoPlotPosition.state) {
            ExpandedGpsState.SatelliteFix3D -> GpsState.SATELLITE_FIX
            ExpandedGpsState.EstimatedFix -> GpsState.ESTIMATED_FIX
            else -> GpsState.UNKNOWN
        }

    @JvmStatic
    fun attach(observer: GpsListener) {
        observers.add(observer)
    }

    @JvmStatic
    fun remove(observer: GpsListener) {
        observers.remove(observer)
    }

    fun getCurrentGpsPosition(): AutoPlotPosition = currentAutoPlotPosition

    val isCurrentGpsAvailable: Boolean
        get() = currentAutoPlotPosition.haveFix

    fun isVehicleMoving(): Boolean =
        currentAutoPlotPosition.haveFix &&
                currentAutoPlotPosition.speed >= MINIMUM_SPEED

    // Sends a GPS update to the base on request
    fun handleBaseGpsRequest() {
        // Runs on an IO coroutine and returns at once; the command is built from an empty argument
        // array and sent guaranteed to 3 stations.
        CoroutinesUtility.IOScope().launch {
            // SEND GPS UPDATE
            val arguments = byteArrayOf()
            val encodedCommand =
                CommandEncoder.attachGps(arguments)
            CommandEncoder.transmitCommand(
                GlobalMessages.MobileToBaseMessage.Gps.byte,
                true, // guaranteed
                encodedCommand,
                3, // number of stations
                GlobalMessages.MessageSource.None // source
            )
        }
    }

    @JvmStatic
    fun initialise() {
        AnalyticsController.log("GpsController", "initialise")
        position = AutoPlotPosition()
        updatePosition()
    }

    @JvmStatic
    fun onLocationReceived(
        utcTime: Long,
        latitude: Double,
        longitude: Double,
        accuracy: Float?,
        speed: Float?,
        heading: Double
    )
    {
        // Readings dropped here neither refresh the expiry timer nor reach
        // LocationUpdatesController.
        if (accuracy == null) return
        if (speed == null) return
        if (utcTime == 0L) return

        AnalyticsController.log("GpsController", "onFusedLocationReceived passed guards")
        // Example: accuracy 80 gives a full fix, and 180 gives an estimated fix only when
        // allowEstimated holds. Accuracy 100 falls in both ranges but becomes SatelliteFix3D
        // because haveFix is tested first. Accuracy 300 gives no fix.
        val haveFix = (0.0..100.0).contains(accuracy)
        val haveEstimatedFix = allowEstimated && (100.0..250.0).contains(accuracy)

        // Keep the last fix for a while when the new reading is not accurate enough
        if (!haveFix && !haveEstimatedFix && this.position.haveFix && utcTime - this.position.utcTime <= PERSIST_TIME)
        {
            // Example: last fix at t=0 and a poor reading at t=45000 gives 45000 ≤ 60000, so the
            // reading is ignored. Because updatePosition is skipped, the expiry job from the last
            // accepted reading can still reset the position after ten seconds.
            AnalyticsController.log("GpsController", "onFusedLocationReceived persist")

            return
        }

        val position: AutoPlotPosition =
            if (haveFix || haveEstimatedFix) {
                AnalyticsController.log("GpsController", "onFusedLocationReceived fix")
                AutoPlotPosition(
                    utcTime = utcTime,
                    state = if (haveFix) ExpandedGpsState.SatelliteFix3D else ExpandedGpsState.EstimatedFix,
                    latitudeDegrees = latitude,
                    longitudeDegrees = longitude,
                    latitudeMilliArcSeconds = GeoUtility.degreesToMilliArcSeconds(latitude),
                    longitudeMilliArcSeconds = GeoUtility.degreesToMilliArcSeconds(longitude),
                    speed = speed,
                    accuracy = accuracy,
                    headingDegrees = fixHeading(speed, latitude, longitude, heading),
                    suggestedZone = XamarinController.getSuggestedZone(
                        GeoUtility.degreesToMilliArcSeconds(latitude),
                        GeoUtility.degreesToMilliArcSeconds(longitude)
                    )
                )
            } else {
                AnalyticsController.log("GpsController", "onFusedLocationReceived no fix")
                // Carries only the time, yet it still replaces the pending position and restarts
                // the expiry timer.
                AutoPlotPosition(utcTime = utcTime)
            }
        this.position = position
        // Receives every accepted reading immediately, unlike currentAutoPlotPosition, which is
        // throttled.
        LocationUpdatesController.add(this.position)
        updatePosition()
    }

    /**
     * At or above MINIMUM_SPEED the reported heading is returned and remembered. Below it, the
     * code keeps the remembered heading if the point is unchanged, or else uses the bearing from
     * the remembered point. With nothing remembered, the reported heading passes through.
     */
    private fun fixHeading(
        speed: Float,
        latitude: Double,
        longitude: Double,
        heading: Double
    ) =
        // If we are moving then the heading is reliable so store it
        if (speed >= MINIMUM_SPEED) {
            lastValidHeading = LocationHolder(latitude, longitude) to heading
            heading
        } else {
            lastValidHeading?.let { (lastHolder, lastHeading) ->
                val holder = LocationHolder(latitude, longitude)
                if (with(GeoUtility) { lastHolder.isSame(holder) }) {
                    lastHeading
                } else {
                    val calculatedHeading = lastHolder.bearingTo(holder)
                    // The new point becomes the reference, so successive slow steps chain their
                    // bearings.
                    lastValidHeading = holder to calculatedHeading
                    calculatedHeading
                }
            } ?: heading
        }

    private fun updatePosition() {
        positionExpiredJob?.cancel()
        positionExpiredJob = CoroutinesUtility.IOScope().launch {
            delay(DATA_EXPIRY_TIME)
            // References are cleared before the reset so that the next updatePosition can schedule
            // fresh jobs.
            positionExpiredJob = null
            updatePositionJob?.cancel()
            updatePositionJob = null

            AnalyticsController.log("GpsController", "updatePosition data expired")
            // Publishes the empty position straight away, bypassing the one-second throttle.
            position = AutoPlotPosition()
            updateGpsPosition()
        }
        // The pending job reads position only when it runs. Example: readings at 0, 300 and 700 ms
        // lead to one copy at about 1000 ms, which publishes the 700 ms reading.
        if (updatePositionJob != null) return
        updatePositionJob = CoroutinesUtility.IOScope().launch {
            delay(POSITION_UPDATE_RATE)
            // Cleared before publishing, so a reading that arrives during publication schedules
            // the next copy.
            updatePositionJob = null
            updateGpsPosition()
        }
    }

    internal fun updateGpsPosition() {
        AnalyticsController.log("GpsController", "updateGpsPosition")

        //Cater for only transmitting changes
        //Although we want to calculate continously.
        var stateChanged = currentAutoPlotPosition.state != position.state

        // The state was compared before this overwrite, so observers hear only of transitions.
        currentAutoPlotPosition = position

        currentAutoPlotPosition.let {
            AnalyticsController.log("GpsController", "current Position lat: ${it.latitudeDegrees} long: ${it.longitudeDegrees}")
        }

        if (stateChanged) {
            AnalyticsController.log("GpsController", "updateGpsPosition stateChanged")
            notifyStateObservers()
        }

        // Emitted on its own coroutine, so collectors may see it after the cache and
        // XamarinController calls below.
        CoroutinesUtility.IOScope().launch {
            autoPlotPositionData.emit(currentAutoPlotPosition)
        }


        if (currentAutoPlotPosition.haveFix && currentAutoPlotPosition.timeValid) {
            AnalyticsController.log("GpsController", "updateGpsPosition isValid")
            LocationCache.add(currentAutoPlotPosition)
            XamarinController.onNewPositionWithFix(
                currentAutoPlotPosition.latitudeMilliArcSeconds,
                currentAutoPlotPosition.longitudeMilliArcSeconds
            )
        }
    }

    private fun notifyStateObservers() {
        // Iterates over a copy so that attach or remove during a callback cannot disturb the loop.
        // Each listener receives state as read when the coroutine runs, which may already differ
        // from the triggering change.
        MainScope().launch {
            observers.toList().forEach { it.onStateChanged(state) }
        }
    }

    //region Nested type: GpsListener
    interface GpsListener {
        fun onStateChanged(state: GpsState)
    }

    //endregion
}
