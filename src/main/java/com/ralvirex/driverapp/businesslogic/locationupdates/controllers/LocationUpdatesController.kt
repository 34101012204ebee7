/*
 * Sends the latest known position to the base at a fixed interval while the MDT status is both
 * working and initialised. initialise subscribes to status changes, and each change starts or
 * stops a timer loop that sends whatever add last stored. start and stop check isStarted, so
 * repeated status events neither spawn a second loop nor cancel one twice.
 */
package com.ralvirex.driverapp.businesslogic.locationupdates.controllers

import com.ralvirex.driverapp.businesslogic.SystemTime
import com.ralvirex.driverapp.businesslogic.devicesecurity.controllers.DeviceSecurityController
import com.ralvirex.driverapp.businesslogic.gps.models.AutoPlotPosition
import com.ralvirex.driverapp.businesslogic.gps.utils.CoroutinesUtility
import com.ralvirex.driverapp.businesslogic.mdtstatus.controllers.MdtStatusController
import com.ralvirex.driverapp.businesslogic.ping.models.LocationData
import com.ralvirex.driverapp.businesslogic.taxidatasource.CommandEncoder
import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages
import com.ralvirex.driverapp.businesslogic.utils.writeInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

object LocationUpdatesController {

    // should be set on every position update
    private var currentLocationData: LocationData? = null

    private var isStarted = false

    private var statusJob: Job? = null
    private var locationUpdatesJob: Job? = null

    fun initialise() {
        // Cancelling any earlier collector keeps a single subscription when initialise runs again.
        statusJob?.cancel()
        statusJob = CoroutinesUtility.IOScope().launch {
            MdtStatusController.statusChangeFlow.collectLatest {
                // The handler reads the current status object rather than the emitted value, and
                // collectLatest abandons it if a newer change arrives.
                onStatusChanged(MdtStatusController.status.working && MdtStatusController.status.initialised)
            }
        }
    }

    private fun onStatusChanged(working: Boolean) {
        if (working)
            start()
        else
            stop()
    }

    private fun start() {
        if (isStarted) return
        // isStarted stays false here, so a later status change can try again.
        if (!DeviceSecurityController.locationUpdateEnabled) return
        isStarted = true

        locationUpdatesJob?.cancel()
        locationUpdatesJob = CoroutinesUtility.IOScope().launch {
            // Disabling updates ends this loop without clearing isStarted; only stop resets it.
            while (isActive && DeviceSecurityController.locationUpdateEnabled) {
                // Sending after the wait means the first update goes out one interval after start.
                delay(DeviceSecurityController.locationUpdateDuration)
                sendLocationUpdate(currentLocationData)
            }
        }
    }

    private fun stop() {
        if (!isStarted) return
        isStarted = false

        locationUpdatesJob?.cancel()
        locationUpdatesJob = null
    }

    /**
     * Payload order: status, heading, speed, seconds since the UTC day start, latitude, longitude,
     * then an accuracy byte. A null location sends status 1 and zeros. Accuracy 20 gives 5120 / 40
     * = 128.
     */
    fun sendLocationUpdate(firstLocation: LocationData?) {
        val data = mutableListOf<Byte>()
        data.add(firstLocation?.status?.byte ?: 1)
        data.add(firstLocation?.heading ?: 0)
        data.add(firstLocation?.speed ?: 0)
        data.writeInt(SystemTime.secondsFromUTCDayStart(SystemTime.now).toInt())
        data.writeInt(firstLocation?.latitude ?: 0)
        data.writeInt(firstLocation?.longitude ?: 0)
        // accuracy scaled into a single unsigned byte
        data.add((firstLocation?.let { 5120 / (it.accuracy + 20) } ?: 0f).toInt().toUByte().toByte())

        // Transmission runs in its own coroutine, so the timer loop does not wait on it.
        CoroutinesUtility.IOScope().launch {
            CommandEncoder.transmitCommand(
                GlobalMessages.MobileToBaseMessage.LocationUpdate.byte,
                false,
                data.toByteArray(),
                0,
                GlobalMessages.MessageSource.None,
                false,
                true
            )
        }
    }

    fun add(position: AutoPlotPosition) {
        // Only the newest position is kept; each tick sends whatever is held then.
        currentLocationData = LocationData(position)
    }
}
