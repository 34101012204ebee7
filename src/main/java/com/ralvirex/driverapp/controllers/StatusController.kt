/*
 * Keeps the driver's latest RalvirexStatus and derives flags, deadlines and no-fare state from it.
 * setStatus first compares the incoming status with the stored one, which can play sounds, refresh
 * job previews, reset the zone filter or dial the emergency number. It then stores the status,
 * turns the remaining times into absolute end times and pushes updates to the other controllers.
 * Finally it queues one notification for the attached listeners on the main looper.
 * showWorkingTimeWarning uses the same handler to notify the listeners again when the rest warning
 * falls due.
 */
package com.ralvirex.driverapp.controllers

import android.os.Handler
import android.os.Looper
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.meter.MeterCompanionBroadcastSenderService
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.util.Connection
import com.ralvirex.driverapp.util.DataStore
import com.ralvirex.driverservice.RalvirexStatus
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.ArrayList
import java.util.BitSet
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlin.time.DurationUnit
import kotlin.time.toDuration

object StatusController: KoinComponent {

    /**
     * Bound to the main looper, so listener callbacks and the rest-warning runnable always run on
     * the main thread, whichever thread called setStatus.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A plain list: attaching the same listener twice gives it two callbacks, and remove drops
     * only one entry.
     */
    private val observers = ArrayList<Listener>()
    private val meterCompanionBroadcastSenderService: MeterCompanionBroadcastSenderService by inject()


    fun interface Listener {
        fun onStatusChanged()
    }

    /**
     * Iterates over a copy, so a listener can attach or remove listeners during its callback
     * without a ConcurrentModificationException.
     */
    private val notifyObserversRunnable = Runnable {
        for (listener in observers.toList()) {
            listener.onStatusChanged()
        }
    }

    /**
     * Bit masks tested against the status's ExtraFlags short.
     */
    enum class ExtraFlags(private val value: Int) {
        EXTEND_BOOKING_OFFER(0x1),
        BYPASS_EXCLUSIVE_CAPABILITIES(0x2),
        EMERGENCY(0x4),
        AUTO_FOB_DISABLED(0x8),
        FOB_ACCEPTED(0x10);

        /**
         * True only when every bit of the mask is set. For example, a value of 0x6 turns on
         * EMERGENCY (0x4) and BYPASS_EXCLUSIVE_CAPABILITIES (0x2), but not EXTEND_BOOKING_OFFER
         * (0x1).
         */
        fun isOn(value: Short): Boolean {
            return value.toInt() and this.value == this.value
        }
    }

    @JvmStatic
    val isWorking: Boolean
        get() = ralvirexStatus?.Status != null && ralvirexStatus?.Status != RalvirexStatus.StatusType.NOT_WORKING

    @JvmStatic
    val isAwaitingSignature: Boolean
        get() = ralvirexStatus?.AwaitingSignature ?: false

    @JvmStatic
    val hideDestination: Boolean
        get() = ralvirexStatus?.HideDestination ?: false

    @JvmStatic
    val bypassExclusiveCapabilities: Boolean
        get() = ralvirexStatus?.let {
            ExtraFlags.BYPASS_EXCLUSIVE_CAPABILITIES.isOn(it.ExtraFlags)
        } ?: false

    @JvmStatic
    val isEmergency: Boolean
        get() = ralvirexStatus?.let {
            ExtraFlags.EMERGENCY.isOn(it.ExtraFlags)
        } ?: false

    /**
     * Also true while a passenger is on board (BUSY_POB).
     */
    @JvmStatic
    val isBusy: Boolean
        get() = ralvirexStatus?.Status == RalvirexStatus.StatusType.BUSY || ralvirexStatus?.Status == RalvirexStatus.StatusType.BUSY_POB

    @JvmStatic
    val isExtendBookingOffer: Boolean
        get() = ralvirexStatus?.let {
            ExtraFlags.EXTEND_BOOKING_OFFER.isOn(it.ExtraFlags)
        } ?: false

    /**
     * Reads the same RankJob field as isRankJob.
     */
    @JvmStatic
    val isStreetPickup: Boolean
        get() = ralvirexStatus?.RankJob ?: false

    val isRankJob: Boolean
        get() = ralvirexStatus?.RankJob ?: false

    @JvmStatic
    val isPoB: Boolean
        get() = ralvirexStatus?.Status == RalvirexStatus.StatusType.BUSY_POB

    /**
     * The setter writes into the stored status. When no status is held, it does nothing and
     * notifies nobody.
     */
    var isEligibleForFOB: Boolean
        get() = ralvirexStatus?.eligibleForFOB ?: false
        set(isEligibleForFOB) {
            ralvirexStatus?.eligibleForFOB = isEligibleForFOB
            ralvirexStatus?.let {
                notifyAllObservers()
            }
        }

    /**
     * These values are only written by setStatus, and clearStatus leaves them untouched.
     */
    @JvmStatic
    var isOnBreak: Boolean = false
        private set
    var penaltyEndTime: Long? = null
        private set
    var destinationModeEndTime: Long? = null
        private set
    var prebookingModeEndTime: Long? = null
        private set
    var workingEndTime: Long? = null
        private set

    @JvmStatic
    val status: RalvirexStatus?
        get() = ralvirexStatus

    private var ralvirexStatus: RalvirexStatus? = null


    private var prebookingModeLastSeenTime: Int = 0

    private val restWarningRunnable = Runnable {
        notifyAllObservers()
    }

    @JvmStatic
    fun setStatus(status: RalvirexStatus?) {
        // A null status is ignored and the previous one stays in place; clearStatus is the way to
        // drop it.
        if (status == null) {
            return
        }
        // Must run before ralvirexStatus is replaced, because both this and resetZoneFilter compare
        // against the previous status.
        compareWithPreviousStatus(status)
        val resetZoneFilter = resetZoneFilter(status)
        this.ralvirexStatus = status
        if (resetZoneFilter) {
            ZoneFilterController.reset()
        }
        if (status.PenaltyTimeRemaining > 0) {
            // A break is a penalty whose reason is 0. The remaining penalty time is added to the
            // current milliseconds as is, while the remaining times below are converted from
            // seconds.
            isOnBreak = status.PenaltyReason.toInt() == 0
            penaltyEndTime = (Calendar.getInstance()
                .timeInMillis + status.PenaltyTimeRemaining)
        } else {
            penaltyEndTime = null
            isOnBreak = false
        }

        if (status.DestinationModeTimeRemaining > 0) {
            // Example: 90 seconds remaining gives an end time 90,000 ms from now.
            destinationModeEndTime = Calendar.getInstance().timeInMillis + (status.DestinationModeTimeRemaining.toDuration(DurationUnit.SECONDS).inWholeMilliseconds)
            DestinationModeController.onStatusChanged(
                true,
                destinationModeEndTime!!
            )
        } else {
            destinationModeEndTime = null
            // The controller is switched off only if it is on, so repeated statuses without
            // destination mode don't call it again.
            if (DestinationModeController.isOn) {
                DestinationModeController.onStatusChanged(false, 0)
            }
        }

        workingEndTime = if (status.RemainingWorkingTimeSeconds > 0) {
            Calendar.getInstance().timeInMillis + (status.RemainingWorkingTimeSeconds.toDuration(DurationUnit.SECONDS).inWholeMilliseconds)
        } else {
            null
        }

        if (ApiConfiguration._driverSettings != null && FeatureController.Settings.PRE_BOOK_MODE.isEnabled()) {
            // This is set even when PrebookModeTimeSeconds is 0 or negative, which puts the end
            // time at or before now.
            prebookingModeEndTime = Calendar.getInstance().timeInMillis +
                    status.PrebookModeTimeSeconds.toDuration(DurationUnit.SECONDS).inWholeMilliseconds
            // Replying is true only on the first positive time after a non-positive one. For
            // example, the last seen values 0 then 300 give true, then 280 gives false, and after
            // a drop to 0 the next positive value gives true again.
            val replying = if (prebookingModeLastSeenTime > 0 || status.PrebookModeTimeSeconds <= 0) {
                false
            } else {
                true
            }
            prebookingModeLastSeenTime = status.PrebookModeTimeSeconds
            PrebookModeController.update(replying)
        } else {
            prebookingModeEndTime = null
        }

        Connection.updatePowerSaving()
        FirebaseCrashlytics.getInstance().setCustomKey("Status", status.Status.name)

        TaxiStateController.updateState()
        // Listeners run later on the main looper, after all the state above has been updated.
        notifyAllObservers()
        meterCompanionBroadcastSenderService.sendDriverCallsign()

    }

    /**
     * With no stored status, for example on the first status or right after clearStatus, none of
     * these transition effects fire.
     */
    private fun compareWithPreviousStatus(status: RalvirexStatus) {
        val previousStatus = this.ralvirexStatus ?: return

        ApiConfiguration._driverSettings?.let {
            // The zone sound plays only when the setting is on, the zone has changed to a non-zero
            // zone and the driver is CLEAR.
            if (SettingsController.zoneSound && previousStatus.Zone != status.Zone && status.Zone.toInt() != 0
                    && status.Status == RalvirexStatus.StatusType.CLEAR) {
                SoundController.playSound(SoundController.SoundType.ZONE)
            }

            if (status.Status != RalvirexStatus.StatusType.NOT_WORKING && previousStatus.Status == RalvirexStatus.StatusType.NOT_WORKING) {
                LocationController.sendLogging()
            }
            // Any change into or out of NOT_WORKING invalidates the cached job preview and fetches
            // it again.
            if (status.Status != RalvirexStatus.StatusType.NOT_WORKING && previousStatus.Status == RalvirexStatus.StatusType.NOT_WORKING ||
                    status.Status == RalvirexStatus.StatusType.NOT_WORKING && previousStatus.Status != RalvirexStatus.StatusType.NOT_WORKING) {
                DataStore.invalidateJobPreviewCache()
                WebAPIConnection.getJobPreview(false)
            }
        }
        // The number is dialled only when the emergency flag is newly raised. Unlike the checks
        // above, this one does not depend on _driverSettings being loaded.
        if (ExtraFlags.EMERGENCY.isOn(status.ExtraFlags) && !ExtraFlags.EMERGENCY.isOn(previousStatus.ExtraFlags)) {
            ApiConfiguration.getDriverSettings().emergencyTelNo.let {
                if (!it.isNullOrEmpty()) {
                    DataStore.getTelephonyHelper().dial(it, true)
                }
            }
        }
    }

    // Returns true when the bypass-exclusive-capabilities flag differs from the previous status.
    private fun resetZoneFilter(status: RalvirexStatus): Boolean {
        // False on the first status or before the settings load, so the zone filter is not reset
        // then.
        if (ralvirexStatus == null || ApiConfiguration._driverSettings == null) {
            return false
        }
        val extraFlagsHaveChanged = ExtraFlags.BYPASS_EXCLUSIVE_CAPABILITIES.isOn(status.ExtraFlags) != ExtraFlags.BYPASS_EXCLUSIVE_CAPABILITIES.isOn(ralvirexStatus!!.ExtraFlags)
        // The driver is told about the change only when neither status is NOT_WORKING, but the
        // return value reports the change in either case.
        if (extraFlagsHaveChanged && status.Status != RalvirexStatus.StatusType.NOT_WORKING && ralvirexStatus!!.Status != RalvirexStatus.StatusType.NOT_WORKING) {
            MessageController.addIncoming(
                DataStore.getMainApplication().getString(
                    if (ExtraFlags.BYPASS_EXCLUSIVE_CAPABILITIES.isOn(status.ExtraFlags))
                        R.string.all_jobs_accepted
                    else R.string.limited_to_capabilities_jobs), 0)
        }
        return extraFlagsHaveChanged
    }

    val noFareDriver: NoFareState
        get() = if (ralvirexStatus?.NoFareSelf == true)
            NoFareState.NO_FARE_CURRENT_DRIVER
        else if (ralvirexStatus?.NoFareOther == true)
            NoFareState.NO_FARE_OTHER_DRIVER
        else NoFareState.NO_NO_FARE

    enum class NoFareState {
        NO_NO_FARE,
        NO_FARE_CURRENT_DRIVER,
        NO_FARE_OTHER_DRIVER
    }


    fun showWorkingTimeWarning(): Boolean {
        // Any pending warning is cancelled first, so repeated calls keep at most one warning
        // scheduled.
        handler.removeCallbacks(restWarningRunnable)

        if(workingEndTime != null &&
                ApiConfiguration._driverSettings != null &&
                ApiConfiguration.getDriverSettings().restWarningInMinutes != 0) {
            // Example: working ends in 40 minutes with a 30-minute warning, so the delay is 10
            // minutes and the method returns false. If working ends in 20 minutes, the delay is
            // negative and the method returns true at once.
            val nextWarningTime = workingEndTime!! -
                    TimeUnit.MINUTES.toMillis(ApiConfiguration.getDriverSettings().restWarningInMinutes.toLong()) -
                    Calendar.getInstance().timeInMillis

            if(nextWarningTime <= 0) {
                return true
            }
            handler.postDelayed(restWarningRunnable, nextWarningTime)
        }
        return false
    }


    @JvmStatic
    fun clearStatus() {
        // Only the status is dropped; the end times, isOnBreak and the prebook last-seen time keep
        // their values until the next setStatus.
        ralvirexStatus = null
    }

    @JvmStatic
    fun fareRequired(): Boolean {
        // True when no status is held, even if the settings don't require a fare.
        return ApiConfiguration.getDriverSettings().showFare() || ralvirexStatus == null || ralvirexStatus!!.FareRequired
    }

    @JvmStatic
    fun paymentRequired(): Boolean {
        // Any non-zero PaymentRequired counts, and so does having no status.
        return ralvirexStatus == null || ralvirexStatus!!.PaymentRequired != 0
    }

    @JvmStatic
    fun attach(observer: Listener) {
        observers.add(observer)
    }

    @JvmStatic
    fun remove(observer: Listener) {
        observers.remove(observer)
    }

    @JvmStatic
    fun notifyAllObservers() {
        // Removing before posting merges a burst of calls into a single listener pass.
        handler.removeCallbacks(notifyObserversRunnable)
        handler.post(notifyObserversRunnable)
    }

    fun inSpecialZone(): Boolean {
        // Needs a stored status; with none, the !! throws.
        return ZonesController.isSpecialZone(ralvirexStatus!!.Zone)
    }

    @JvmStatic
    fun isCompleted(stage: Int): Boolean {
        // False when no status is held or it has no CompletedJobStages.
        ralvirexStatus?.CompletedJobStages?.let {
            return it[stage]
        }
        return false
    }

    @JvmStatic
    @Suppress("SameReturnValue")
    fun isNoFare(stage: Int): Boolean {
        return false
    }

}
