/*
 * Keeps one mutable MdtStatus describing the driver as the base last reported it, and rewrites it
 * from decoded status messages, from local events (busy, logged off, position, payment, emergency)
 * and from timers. update(ByteArray) picks a message class by type code, then
 * update(StatusMessage) resets the per-message flags, copies fields and turns relative countdowns
 * into absolute end times. Most mutating paths end in fireChangedEvent, which emits the current
 * time on statusChangeFlow and calls XamarinController.onMdtStatusChanged. Journey waiting starts
 * either at once or through a single cancellable waitingJob, which endJourney cancels. The
 * countdown getters derive remaining seconds from the stored end times.
 */
package com.ralvirex.driverapp.businesslogic.mdtstatus.controllers

import com.ralvirex.driverapp.businesslogic.SystemTime
import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.base.controllers.XamarinController
import com.ralvirex.driverapp.businesslogic.devicesecurity.controllers.DeviceSecurityController
import com.ralvirex.driverapp.businesslogic.externalcardhandler.models.ExternalCardTransaction
import com.ralvirex.driverapp.businesslogic.gps.utils.CoroutinesUtility
import com.ralvirex.driverapp.businesslogic.mdtstatus.models.MdtStatus
import com.ralvirex.driverapp.businesslogic.parameters.MeterParameters
import com.ralvirex.driverapp.businesslogic.parameters.SwipeParameters
import com.ralvirex.driverapp.businesslogic.udp.models.ExtendedStatusMessage
import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages
import com.ralvirex.driverapp.businesslogic.udp.models.NewStatusMessage
import com.ralvirex.driverapp.businesslogic.udp.models.ShortStatusMessage
import com.ralvirex.driverapp.businesslogic.udp.models.StatusMessage
import com.ralvirex.driverapp.businesslogic.udp.models.StatusMessageType
import com.ralvirex.driverapp.businesslogic.utils.ExtendedSharedFlow

import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Maintains the status of the mobile driver as reported by the base
 */
object MdtStatusController {
    /**
     * Bit 7 is written as -0x80 because 0x80 does not fit a signed Byte. After toInt() it
     * sign-extends, but and-ing it with a value in 0..255 still tests only bit 7.
     */
    private const val FLAG_NO_FARE_OTHER: Byte = -0x80 // 10000000
    private const val FLAG_NO_FARE_SELF: Byte = 0x40   // 01000000

    /**
     * Bits of status.extraFlags, which each NewStatusMessage replaces wholesale.
     */
    private const val EXTRA_FLAG_EXTEND_BOOKING_OFFER: Byte = 0x01
    private const val EXTRA_FLAG_BYPASS_EXCLUSIVE_CAPABILITIES: Byte = 0x02
    private const val EXTRA_FLAG_EMERGENCY: Byte = 0x04
    private const val EXTRA_FLAG_AUTO_FOB_DISABLED: Byte = 0x08
    private const val EXTRA_FLAG_FOB_ACCEPTED: Byte = 0x10
    private const val EXTRA_FLAG_REMOTE_METER_DISCONNECTED: Byte = 0x20

    /**
     * The low six bits hold a position from 0 to 63, and the top two bits carry the no-fare flags.
     */
    private const val POSITION_MASK: Byte = 0x3F // 00111111

    /**
     * Stored as 255 once masked with 0xFF in setPosition.
     */
    const val MAX_POSITION: Byte = -1

    /**
     * At most one pending delayed start of journey waiting. It is replaced by scheduleStartWaiting
     * and cancelled by cancelStartWaiting or endJourney.
     */
    private var waitingJob: Job? = null

    /**
     * Holds the timestamp of the last change. A StateFlow skips a value equal to the current one,
     * so two changes within the same millisecond emit only once.
     */
    val statusChangeFlow: MutableStateFlow<Long?> = MutableStateFlow(null)

    @JvmField
    val extendMdtStatusChangeFlow: ExtendedSharedFlow<Long?> =
        ExtendedSharedFlow(statusChangeFlow)

    @JvmField
    var status: MdtStatus = MdtStatus()

    /// True if an emergency has been flagged
    /// Cleared when initialised.
    @JvmStatic
    val emergency: Boolean get() = (status.extraFlags.toInt() and EXTRA_FLAG_EMERGENCY.toInt()) != 0

    /// <summary>The remote meter is disconnected.</summary>
    @JvmStatic
    val remoteMeterDisconnected: Boolean get() =
        (status.extraFlags.toInt() and EXTRA_FLAG_REMOTE_METER_DISCONNECTED.toInt()) != 0

    /// Gets the seconds remaining in the current destination mode
    @JvmStatic
    val secondsInDestinationMode: Int get() = secondsUntil(status.destinationModeEnd)

    /**
     * Seconds until prebookModeEnd, which is set from a count in minutes.
     */
    @JvmStatic
    val prebookModeTimeSeconds: Int get() = secondsUntil(status.prebookModeEnd)

    @JvmStatic
    val remainingWorkingTimeSeconds: Int get() = secondsUntil(status.workingTimeEnd)

    /// Reset the status to its defaults
    @JvmStatic
    fun initialise(){
        // Each end time is set slightly in the past. For example, -1 s gives an end of now-1000,
        // and secondsUntil gives -1500 ms, or -1. A prebook end of -1 min reads as -60. No change
        // event is fired here.
        status = MdtStatus()
        setDestinationModeEnd(-1)
        setPrebookModeEnd(-1)
        setWorkingTimeEnd(-1)
    }

    /**
     * The when over the found type has no else branch, so each StatusMessageType value maps to its
     * own message class.
     */
    fun update(data: ByteArray, messageTypeInt: Int) {
        val type = StatusMessageType.find(messageTypeInt)

        val message = when (type) {
            StatusMessageType.Normal -> StatusMessage(data)
            StatusMessageType.New -> NewStatusMessage(data)
            StatusMessageType.Extended -> ExtendedStatusMessage(data)
            StatusMessageType.Short -> ShortStatusMessage(data)
        }
        AnalyticsController.log("XamarinController", "type -> $type. StatusMessage -> $message.")

        update(message)
    }

    /// Update the drivers status from a status message
    fun update(message: StatusMessage) {
        // Captured before updateCore marks the status initialised, so a false value here marks the
        // first message since a reset.
        val initialised = status.initialised

        // A StatusHidden message updates only zone and position and leaves busy and initialised as
        // they were. Every other mode also sets busy.
        if (message.mode == GlobalMessages.BaseToMobileMessage.StatusHidden.value) {
            updateCore(message.displayZone, message.position)
        } else {
            updateCoreWithBusy(message.displayZone, message.position, message.busy)
        }

        status.completedJobStages = message.completedJobStages
        // A true result means the job stage moved on, so ringback has to be done again.
        if (XamarinController.updateCurrentJobStage(status.completedJobStages))
            status.ringbackDone = false
        status.penalty = message.penalty
        // These flags return to their defaults on every message. Only a NewStatusMessage sets them
        // again, so other message types leave them at these defaults.
        status.needDestination = false
        status.fareRequired = true
        status.hideDestination = false
        status.awaitingSignature = false
        status.eligibleForFOB = false
        status.noFareSelf = false
        status.noFareOther = false
        status.extraFlags = 0

        // The -1 defaults used for non-New messages make all three end times fall just in the
        // past.
        var seconds = -1
        var prebookMinutes = -1
        var workingSeconds = -1
        if (message is NewStatusMessage) {
            status.queuePositions = message.queuePositions
            seconds = message.secondsInDestinationMode
            prebookMinutes = message.prebookModeMinutes
            workingSeconds = message.remainingWorkingTimeSeconds
            status.extraFlags = message.extraFlags.toByte()

            // Reads the busy value just set by updateCoreWithBusy, or the previous value when the
            // mode is StatusHidden.
            if (status.busy) {
                if (message.pickedUp)
                    setPickedUp()
                else
                    status.pickedUp = false
                status.bookedJob = !message.rankJob
                if (status.selectDestinationMode != MdtStatus.SelectDestinationMode.Off)
                    // Otherwise needDestination stays false from the reset above, whatever
                    // plotDestination says.
                    status.needDestination = status.pickedUp && message.plotDestination
                status.fareRequired = message.fareRequired
                status.hideDestination = message.hideDestination
                status.awaitingSignature = message.awaitingSignature
                status.eligibleForFOB = message.eligibleForFOB

                //Only ever sets ringbackDone, never clears it
                if (message.ringBackDone)
                    status.ringbackDone = true

                //Recover the job state on the first status message
                if (!initialised) {
                    XamarinController.recoverJobState()
                }

                //Schedule the start of journey waiting
                if (DeviceSecurityController.systemVersion > 7) {
                    // A negative delay cancels any pending start, and zero or more schedules one
                    // through scheduleStartWaiting.
                    if (message.secondsUntilWaitingAllowed >= 0)
                        scheduleStartWaiting(message.secondsUntilWaitingAllowed)
                    else
                        cancelStartWaiting()
                }
            } else {
                // The clear flags are read only while not busy.
                status.noFareSelf = (message.clearFlags.toInt() and FLAG_NO_FARE_SELF.toInt()) != 0
                status.noFareOther =
                    (message.clearFlags.toInt() and FLAG_NO_FARE_OTHER.toInt()) != 0
            }
        }

        // For example, seconds=90 received at now=1,000,000 ms gives destinationModeEnd=1,090,000.
        setDestinationModeEnd(seconds)
        setPrebookModeEnd(prebookMinutes)
        setWorkingTimeEnd(workingSeconds)

        fireChangedEvent()
    }

    /// Mark the driver as busy
    fun makeBusy(hideDestination: Boolean?, pickedUp: Boolean, mobile: Boolean) {
        // Taken before it is overwritten, so the rank job and the immediate waiting start happen
        // only on a change from not busy to busy.
        val busy = status.busy
        status.initialised = true
        status.busy = true
        status.position = 0
        status.zone = 0
        status.zoneName = ""
        status.queuePositions = null

        // A non-null hideDestination marks a booked job. endJourney first clears the previous
        // journey's payment and stage state, cancels waitingJob and may end the hire meter.
        if (hideDestination != null) {
            endJourney()
            status.bookedJob = true
            status.hideDestination = hideDestination
        }
        if (mobile && !busy)
            XamarinController.createRankJob()
        if (pickedUp) {
            if (!busy)
                // Runs before setPickedUp. setPickedUp does nothing when already picked up, so the
                // journey start time is kept.
                scheduleStartWaiting(0)
            setPickedUp()
        }

        fireChangedEvent()
    }

    /// Mark the driver as logged off
    fun loggedOff() {
        // Already logged off: nothing changes and no event fires.
        if (!status.working)
            return
        status.initialised = true
        status.working = false
        fireChangedEvent()
    }

    /// Alter the position elements based on a position changed msg from the MDT
    fun setPosition(pos: UByte, additionalQueuePosition: Byte? = null) {
        //Only applies while initialised, working and not busy
        if (!status.initialised || !status.working || status.busy)
            return

        // For example, pos 0xC5 gives a position of 5 with both no-fare flags set.
        val posValue = pos.toInt() and POSITION_MASK.toInt()
        val noFareSelf = (pos.toInt() and FLAG_NO_FARE_SELF.toInt()) != 0
        val noFareOther = (pos.toInt() and FLAG_NO_FARE_OTHER.toInt()) != 0

        // A masked position of 0x3F becomes MAX_POSITION, which is stored as 255 after the
        // 0xFF mask. A byte such as 0x7F, with a flag bit set, also becomes MAX_POSITION.
        val positionByte = if (posValue == 0x3F) MAX_POSITION else posValue.toByte()
        val newPosition = positionByte.toInt() and 0xFF

        var changed = false
        if (status.position != newPosition || status.noFareSelf != noFareSelf || status.noFareOther != noFareOther) {
            status.position = newPosition
            status.noFareSelf = noFareSelf
            status.noFareOther = noFareOther
            changed = true
        }

        if (additionalQueuePosition != null) {
            // When queuePositions is null the left side is null, which differs from any non-null
            // value, so changed becomes true even though nothing is assigned.
            if (status.queuePositions?.firstOrNull()?.position != additionalQueuePosition) {
                status.queuePositions?.firstOrNull()?.position = additionalQueuePosition
                changed = true
            }
        }

        if(changed)
            fireChangedEvent()
    }

    fun setRingbackDone() {
        // Once set, ringbackDone stays set until endJourney or a job stage change clears it.
        if (status.busy && !status.ringbackDone) {
            status.ringbackDone = true
            fireChangedEvent()
        }
    }

    /// Set the emergency flag.
    fun setEmergency() {
        // A locally set emergency bit lasts only until the next status message, because update
        // zeroes extraFlags and then copies them from a NewStatusMessage.
        if ((status.extraFlags.toInt() and EXTRA_FLAG_EMERGENCY.toInt()) == 0) {
            status.extraFlags = (status.extraFlags.toInt() or EXTRA_FLAG_EMERGENCY.toInt()).toByte()
            fireChangedEvent()
        }
    }

    fun updateMeterIndicator(meterEmulation: Boolean) {
        // The indicator is on under meter emulation, or when the fare calculator is in use and the
        // meter is running.
        val meterIndicator =
            meterEmulation || (MeterParameters.usingFareCalculator && XamarinController.isMeterOn())
        if (status.meterIndicator != meterIndicator) {
            status.meterIndicator = meterIndicator
            fireChangedEvent()
        }
    }

    /// Update fare if payment taken and we are in a job
    fun onExternalCardPaymentTaken(transaction: ExternalCardTransaction) {
        // Payments taken while not busy are ignored.
        if (!status.busy)
            return

        status.privateCard = transaction.privateCard

        // Totals add up over several transactions in one journey. Only completed ones count,
        // except with the Cabcharge reader, where every transaction counts. privateCard is updated
        // and the event fires in either case.
        if (transaction.completed || SwipeParameters.externalCardReaderType == SwipeParameters.CardReaderType.Cabcharge) {
            status.externalCardPaymentTotalFare += transaction.fare
            status.externalCardPaymentTotalGratuity += transaction.gratuity
            status.externalCardPaymentTaken = true
        }
        fireChangedEvent()
    }

    /// Record the payment required and notify of the change
    fun onPaymentRequired(fare: Long) {
        // Accepted while busy or before the first initialisation, and only when the amount
        // differs.
        if ((status.busy || !status.initialised) && status.paymentRequired != fare) {
            status.paymentRequired = fare
            fireChangedEvent()
        }
    }

    /// Start journey waiting after the given delay, or immediately if it is not positive
    fun scheduleStartWaiting(secondsToPickupDue: Int) {
        // Does nothing if waiting has already begun.
        if (XamarinController.isJourneyWaitingStarted())
            return

        if (secondsToPickupDue > 0) {
            // Cancelling first keeps at most one timer pending. For example, 30 s becomes a delay
            // of 30,000 ms.
            waitingJob?.cancel()

            waitingJob = CoroutinesUtility.IOScope().launch {
                delay(secondsToPickupDue.seconds.inWholeMilliseconds)
                XamarinController.startJourneyWaiting()
            }
        } else
            XamarinController.startJourneyWaiting()
    }

    fun cancelStartWaiting() {
        // No change event is fired here.
        waitingJob?.cancel()
        waitingJob = null
    }

    /// Common code used when updating the status of the driver
    private fun updateCoreWithBusy(zone: Int, position: UByte, busy: Boolean) {
        // Any non-hidden message marks the status initialised. A not-busy message runs endJourney
        // each time it arrives, not only on the change from busy.
        status.initialised = true
        status.busy = busy
        if (!busy)
            endJourney()
        updateCore(zone, position)
    }

    /// Update the zone and position of the working driver
    private fun updateCore(zone: Int, position: UByte) {
        status.working = true
        status.zone = zone
        // Zone 0 means no zone, so the name lookup is skipped.
        status.zoneName = if (zone == 0) "" else XamarinController.getZoneName(zone)
        status.position = position.toInt() and 0xFF
        // update restores queuePositions afterwards for a NewStatusMessage.
        status.queuePositions = null
    }

    private fun setPickedUp() {
        // The guard makes the start time, receipt clearing and distance start happen once per
        // pickup.
        if (status.pickedUp)
            return

        status.journeyStartTime = SystemTime.now
        XamarinController.clearReceipt()
        XamarinController.startJourneyDistance()
        status.pickedUp = true
    }

    private fun endJourney() {
        // Resets every per-journey field to its default, so the next job starts from a clean
        // status.
        status.pickedUp = false
        status.bookedJob = false
        status.externalCardPaymentTaken = false
        status.externalCardPaymentTotalFare = 0
        status.externalCardPaymentTotalGratuity = 0
        status.privateCard = false
        status.payByLinkAtEnd = false
        status.completedJobStages = null
        status.paymentRequired = 0
        status.ringbackDone = false
        status.awaitingSignature = false
        status.eligibleForFOB = false
        XamarinController.endJourney()
        waitingJob?.cancel()
        waitingJob = null
        // The hire meter is ended only when the fare calculator is in use and the meter is still
        // on.
        if (MeterParameters.usingFareCalculator && XamarinController.isMeterOn())
            XamarinController.endHireMeter()
    }

    /// <summary>
    /// Notify listeners that the status has changed
    /// </summary>
    private fun fireChangedEvent() {
        // The emission runs in a launched coroutine, so flow collectors may see it after
        // onMdtStatusChanged has already returned.
        CoroutinesUtility.IOScope().launch {
            statusChangeFlow.emit(SystemTime.now)
        }
        XamarinController.onMdtStatusChanged()
    }

    private fun secondsUntil(time: Long): Int {
        // inWholeSeconds truncates toward zero. An end 2,300 ms ahead gives 1,800 ms, or 1 s, and
        // one 1,400 ms ahead gives 900 ms, or 0 s.
        val milliseconds = time - (SystemTime.now + 500/*round*/)
        return milliseconds.milliseconds.inWholeSeconds.toInt()
    }

    private fun setDestinationModeEnd(secondsRemaining: Int) {
        val now = SystemTime.now
        // A negative count puts the end in the past, so the getter then reports a negative value.
        status.destinationModeEnd = now + secondsRemaining.seconds.inWholeMilliseconds
    }

    private fun setPrebookModeEnd(minutesRemaining: Int) {
        val now = SystemTime.now
        // The count is in minutes, unlike the other two setters, which take seconds.
        status.prebookModeEnd = now + minutesRemaining.minutes.inWholeMilliseconds
    }

    private fun setWorkingTimeEnd(secondsRemaining: Int) {
        val now = SystemTime.now
        // Fed from remainingWorkingTimeSeconds, or from -1 when the message is not a
        // NewStatusMessage.
        status.workingTimeEnd = now + secondsRemaining.seconds.inWholeMilliseconds
    }
}
