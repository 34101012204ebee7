package com.ralvirex.driverapp.businesslogic.udp.controllers

import com.ralvirex.driverapp.businesslogic.autoplot.AutoPlotHandler
import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.base.controllers.XamarinController
import com.ralvirex.driverapp.businesslogic.emergency.EmergencyController
import com.ralvirex.driverapp.businesslogic.gps.utils.CoroutinesUtility
import com.ralvirex.driverapp.businesslogic.mdtstatus.controllers.MdtStatusController
import com.ralvirex.driverapp.businesslogic.parameters.MeterParameters
import com.ralvirex.driverapp.businesslogic.taxidatasource.Meter
import com.ralvirex.driverapp.businesslogic.udp.models.NewStatusMessage
import com.ralvirex.driverapp.businesslogic.udp.models.StatusMessage
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.jvm.JvmStatic

object StatusMessageController {

    /**
     * The Sync getters block the calling thread; callSignMutex is not reentrant, so calling one
     * while holding it never returns.
     */
    @JvmStatic
    fun getVehicleCallSignSync(): String = runBlocking {
        getVehicleCallSign()
    }

    @JvmStatic
    fun getDriverCallSignSync(): String = runBlocking {
        getDriverCallSign()
    }

    @JvmStatic
    fun getPlateNumberSync(): String = runBlocking {
        getPlateNumber()
    }

    @JvmStatic
    fun getVatNumberSync(): String = runBlocking {
        getVatNumber()
    }

    @JvmStatic
    fun isFullStatusNeededSync(): Boolean = runBlocking {
        isFullStatusNeeded()
    }

    @JvmStatic
    fun setDriverVehicleInfo(newPlateNumber: String, newVatNumber: String) {
        // we don't wait for this to finish as it is fire and forget
        CoroutinesUtility.IOScope().launch {
            // Both fields are written under the same lock as the getters, but a read straight
            // after this call may still return the old values.
            callSignMutex.withLock {
                vatNumber = newVatNumber
                plateNumber = newPlateNumber
            }
        }
    }

    // fire and forget: clears the call signs on the IO scope
    fun clearDriverDetails() {
        CoroutinesUtility.IOScope().launch {
            callSignMutex.withLock {
                driverCallSign = ""
                vehicleCallSign = ""
            }
        }
    }

    var receivedStartUpInfo = false

    private var vehicleCallSign = ""
    private var driverCallSign = ""
    private var plateNumber = ""
    private var vatNumber = ""
    private val callSignMutex = Mutex()

    suspend fun getVehicleCallSign(): String =
        callSignMutex.withLock {
            vehicleCallSign
        }

    suspend fun getDriverCallSign(): String =
        callSignMutex.withLock {
            driverCallSign
        }

    suspend fun getPlateNumber(): String =
        callSignMutex.withLock {
            plateNumber
        }

    suspend fun getVatNumber(): String =
        callSignMutex.withLock {
            vatNumber
        }

    suspend fun isFullStatusNeeded(): Boolean =
        callSignMutex.withLock {
            // True if either call sign is empty or the status is not working, e.g. an empty driver
            // call sign gives true.
            !(driverCallSign.isNotEmpty() && vehicleCallSign.isNotEmpty() &&
                    MdtStatusController.status.working)
        }

    suspend fun handleStatusMessage(statusMessage: StatusMessage) {
        AnalyticsController.log("StatusMessageController", "statusMessage: $statusMessage")

        // Set inside the lock but acted on only after it is released, so externalCreditCardChanged
        // runs without holding callSignMutex.
        var driverChanged = false

        callSignMutex.withLock {
            //update to a possibly new one, but ignore if empty.
            if (statusMessage.driverCallsign.isNotEmpty()) {
                if (driverCallSign != statusMessage.driverCallsign) {
                    driverCallSign = statusMessage.driverCallsign
                    driverChanged = true
                }
            } else {
                // An empty call sign is filled in from the stored one, so
                // MdtStatusController.update below always sees the last known driver call sign.
                statusMessage.driverCallsign = driverCallSign
            }

            //because it's not mandatory in the new status message, ignore if it's empty.
            if (statusMessage.vehicleCallsign.isNotEmpty()) {
                if (vehicleCallSign != statusMessage.vehicleCallsign) {
                    vehicleCallSign = statusMessage.vehicleCallsign
                    // A different vehicle call sign means the start-up info belongs to another
                    // vehicle, so it must be received again.
                    receivedStartUpInfo = false
                }
            } else {
                statusMessage.vehicleCallsign = vehicleCallSign
            }
        }

        // Must follow the lock block: the status is updated with the filled-in call signs.
        MdtStatusController.update(statusMessage)
        Meter.updateMeterSurge()

        // if the emergency flag is set in the status update
        // we need to cancel any possible emergency retries
        // as they are no longer needed
        if (MdtStatusController.emergency) {
            EmergencyController.cancelRetryEmergency();
        }

        //remove any remaining not accepted destination if the driver is not "in a job"
        if (!XamarinController.isChosenDestinationNull() && !MdtStatusController.status.busy) {
            XamarinController.clearChosenDestination()
        }

        //clear the message-driven meter disable on a visible status message when the parameters allow it
        if (!statusMessage.hidden && MeterParameters.enableMeterOnStatus && statusMessage !is NewStatusMessage) {
            Meter.disableMeterByMessage = false
        }

        if (MdtStatusController.status.awaitingSignature) {
            XamarinController.sendNextSignature()
        }

        XamarinController.setSelectedZone(statusMessage.displayZone.toShort())

        AutoPlotHandler.statusReceived(statusMessage.mode, statusMessage.zone)

        if (driverChanged) {
            XamarinController.externalCreditCardChanged()
        }

        // this check will check to see if the meter should be started. This is to ensure that the
        // hireMeter is called after the pickUp status update is received and not before.
        if (Meter.startMeterWhenPickedUp && MdtStatusController.status.initialised) {
            // The job has ended or was never taken, so the pending meter start is dropped.
            if (!MdtStatusController.status.busy) {
                Meter.startMeterWhenPickedUp = false
            } else if (MdtStatusController.status.pickedUp) {
                Meter.startMeterWhenPickedUp = false
                Meter.hireMeter()
            }
        }
    }
}
