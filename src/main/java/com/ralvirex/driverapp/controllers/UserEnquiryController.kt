package com.ralvirex.driverapp.controllers

import android.app.Activity
import android.content.Context
import android.speech.SpeechRecognizer
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job
import com.ralvirex.driverapp.businesslogic.jobhistory.models.JobStage
import com.ralvirex.driverapp.businesslogic.userenquiry.models.EnquiryResponse
import com.ralvirex.driverapp.meter.BackgroundManager
import com.ralvirex.driverapp.services.VoiceCommandService
import com.ralvirex.driverapp.util.SingleObserverConsumableLiveData
import com.ralvirex.driverapp.util.Timer
import com.ralvirex.driverapp.util.UtilMethods
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.ArrayList
import java.util.Locale
import java.util.TimerTask

object UserEnquiryController : KoinComponent, OfferController {
    private const val MS_PER_SECOND: Long = 1000
    @JvmStatic
    var maxSecondsBeforeRejecting = 0
        private set
    @JvmStatic
    var secondsBeforeRejecting = 0
        private set
    private var sequenceNumber = 0

    var job: Job? = null
        private set
    @JvmStatic
    var text: String? = null
        private set
    @JvmStatic
    var title: String? = null
        private set

    @JvmStatic
    var voiceBeepPlayed: Boolean = false

    private var pauseTimeOut = false

    @JvmStatic
    val isOldFobOffer: Boolean
        get() = enquiryType == OLD_FOB_TYPE.toByte()
    @JvmStatic
    val isNewFOBOffer: Boolean
        get() = enquiryType == NEW_FOB_TYPE
    @JvmStatic
    val isNewFOBOffering: Boolean
        get() = enquiryType == NEW_FOB_TYPE && isOffering()

    /**
     * determine what type of enquiry, could be default or FOB (Follow on booking)
     */
    private var enquiryType: Byte = 0
    @JvmField
    var bookingId: Long? = null

    private const val OLD_FOB_TYPE: Byte = 2
    private const val NEW_FOB_TYPE: Byte = -1

    private const val TITLE_TYPE: Byte = 0
    private var timerTask: TimerTask? = null

    private val analyticsController: AnalyticsController by inject()
    private val voiceCommandService: VoiceCommandService by inject()
    private val context: Context by inject()

    private val observers: MutableList<Listener> = ArrayList()
    private var enquiryState = EnquiryState.NONE

    override val timedOut = SingleObserverConsumableLiveData<Unit>()
    override val jobAcceptedViaVoice = SingleObserverConsumableLiveData<Boolean>()
    override val jobRejectedViaVoice = SingleObserverConsumableLiveData<Boolean>()

    override val jobCommandCanceled = SingleObserverConsumableLiveData<Boolean>()

    private val backgroundListener = object : BackgroundManager.Listener {
        // Moving between foreground and background changes which sound playFobSound() chooses, so
        // it is re-evaluated on each change.
        override fun onBecameForeground(activity: Activity) {
            if (isNewFOBOffer) playFobSound()
        }

        override fun onBecameBackground(activity: Activity) {
            if (isNewFOBOffer) playFobSound()
            // Speech recognition is stopped when the app goes to the background.
            voiceCommandService.stopVoiceCommands()
        }
    }

    @JvmStatic
    fun init() {
        voiceCommandService.onMatch.observeForever(Observer {
            // Keys other than the three commands are ignored.
            when (it) {
                VoiceCommands.ACCEPT.key -> {
                    jobAcceptedViaVoice.postValue(true)
                }

                VoiceCommands.REJECT.key -> {
                    jobRejectedViaVoice.postValue(true)
                }

                VoiceCommands.CANCEL.key -> {
                    jobCommandCanceled.postValue(true)
                }
            }
        })

        BackgroundManager.get().registerListener(backgroundListener)
    }

    @JvmStatic
    fun acceptUserEnquiry() {
        if (!isOffering()) return

        MainApplication.getAnswers().logEvent(
            "User_Enquiry",
            bundleOf(
                "Action" to "Accepted"
            )
        )

        // State goes to NONE before listeners run, so isOffering() is false inside their callbacks
        // and a second accept or reject is ignored.
        enquiryState = EnquiryState.NONE
        voiceCommandService.stopVoiceCommands()

        SoundController.stopSound(SoundController.SoundType.DEFAULT_USER_ENQUIRY)
        SoundController.stopSound(SoundController.SoundType.LEGACY_JOB_USER_ENQUIRY)
        SoundController.stopSound(SoundController.SoundType.JOB_USER_ENQUIRY)

        // Iterate over a copy so listeners can attach or remove themselves during the callback.
        for (listener in observers.toList()) {
            listener.onUserEnquiryAccepted()
        }

        // The stored sequence number ties this response to the enquiry it answers.
        com.ralvirex.driverapp.businesslogic.userenquiry.controllers.UserEnquiryController.sendUserEnquiryResponse(
            sequenceNumber,
            EnquiryResponse.YES
        )
    }

    @JvmStatic
    fun rejectUserEnquiry(manual: Boolean) {
        if (!isOffering()) return

        MainApplication.getAnswers().logEvent(
            "User_Enquiry",
            bundleOf(
                "Action" to "Rejected"
            )
        )
        enquiryState = EnquiryState.NONE
        voiceCommandService.stopVoiceCommands()
        SoundController.stopSound(SoundController.SoundType.DEFAULT_USER_ENQUIRY)
        SoundController.stopSound(SoundController.SoundType.LEGACY_JOB_USER_ENQUIRY)
        SoundController.stopSound(SoundController.SoundType.JOB_USER_ENQUIRY)

        for (listener in observers.toList()) {
            listener.onUserEnquiryRejected()
        }

        // A manual reject sends N0; a timeout-driven reject sends TIMEOUT.
        com.ralvirex.driverapp.businesslogic.userenquiry.controllers.UserEnquiryController.sendUserEnquiryResponse(
            sequenceNumber,
            if (manual) EnquiryResponse.N0 else EnquiryResponse.TIMEOUT
        )
    }

    /**
     * Get the current status of the user enquiry status
     *
     * @return True if a user enquiry is currently around, false otherwise
     */
    @JvmStatic
    fun isOffering(): Boolean {
        // isOffering() is not a pure query: while offering and the app is ready it (re)starts the
        // sound for the enquiry type, otherwise it stops all enquiry sounds. When the app is not
        // ready it still returns true if the state is OFFERING, just silently.
        if (enquiryState == EnquiryState.OFFERING && UtilMethods.isAppReadyForWork) {
            when (enquiryType) {
                OLD_FOB_TYPE -> SoundController.playSound(SoundController.SoundType.LEGACY_JOB_USER_ENQUIRY)
                NEW_FOB_TYPE -> playFobSound()
                else -> SoundController.playSound(SoundController.SoundType.DEFAULT_USER_ENQUIRY)
            }

            return true
        } else {
            SoundController.stopSound(SoundController.SoundType.DEFAULT_USER_ENQUIRY)
            SoundController.stopSound(SoundController.SoundType.LEGACY_JOB_USER_ENQUIRY)
            SoundController.stopSound(SoundController.SoundType.JOB_USER_ENQUIRY)

            return enquiryState == EnquiryState.OFFERING
        }
    }

    /**
     * Attach an object to this controller to be notified of "events" coming from the controller
     *
     * @param aObserver The object to attach and be notified
     */
    @JvmStatic
    fun attach(aObserver: Listener) {
        // No duplicate check: attaching the same listener twice notifies it twice.
        observers.add(aObserver)
    }

    @JvmStatic
    fun remove(observer: Listener) {
        observers.remove(observer)
    }

    /**
     * Sets and shows the FOB details
     *
     * @param booking Details to show
     */
    @JvmStatic
    fun setFobJob(booking: Job?) {
        job = booking
        playFobSound()
        for (listener in observers.toList()) {
            listener.onJobDetails()
        }
    }

    override fun pauseTimeOutTimer() {
        pauseTimeOut = true
    }

    override fun resumeTimeOutTimer() {
        pauseTimeOut = false
        // Resuming runs a tick at once, so it costs one second and restarts the one-second chain
        // that pausing stopped.
        handleEnquiryTick()
    }

    private var ttsComplete = false
    override fun setTtsComplete() {
        if (!isOffering()) return

        ttsComplete = true

        playFobSound()
    }

    override fun getTtsAddress() = job?.getStagesNotNull()
        ?.filter {
            it.stageType == JobStage.StageType.PICKUP &&
                    (!it.jobAddress.address.isNullOrEmpty() || it.jobAddress.zone != null)
        }
        ?.map {
            return@map if (it.jobAddress.address != null) {
                (if (it.jobAddress.address!!.isEmpty()) null else it.jobAddress.address)
                    ?: ZonesController.getZoneNameFromId(it.jobAddress.zone ?: 0)
            } else {
                ZonesController.getZoneNameFromId(it.jobAddress.zone ?: 0)
            }
        }?.firstOrNull()

    fun playFobSound() {
        // Outside an active, ready offer the looping FOB sound is stopped rather than left
        // playing.
        if (enquiryState != EnquiryState.OFFERING || !UtilMethods.isAppReadyForWork) {
            SoundController.stopSound(SoundController.SoundType.JOB_USER_ENQUIRY)
            return
        }

        // Once the initial beep has played in the foreground, stay quiet so voice commands can be heard
        if (isVoiceCommandsEnabled && voiceBeepPlayed && !BackgroundManager.get().isInBackground) {
            SoundController.stopSound(SoundController.SoundType.JOB_USER_ENQUIRY)
            return
        }

        val hasTtsAddress = getTtsAddress() != null
        // With TTS on and no voice commands, stay silent until setTtsComplete(); this return also
        // leaves voiceBeepPlayed unset.
        if (
            SettingsController.ttsEnabled &&
            !isVoiceCommandsEnabled &&
            (job == null || hasTtsAddress) &&
            !ttsComplete
        ) {
            return
        } else if (isVoiceCommandsEnabled && !voiceBeepPlayed && !BackgroundManager.get().isInBackground) {
            // Non-looping beep, played once per offer; voiceBeepPlayed then keeps later calls
            // quiet in the foreground.
            SoundController.playSound(SoundController.SoundType.JOB_USER_ENQUIRY_NO_LOOP)
        } else {
            SoundController.playSound(SoundController.SoundType.JOB_USER_ENQUIRY)
        }

        voiceBeepPlayed = true
    }

    /**
     * Returns formatted string representing the address of the given stage
     *
     * @param stage The stage to get the address for
     * @return A formatted string of the address
     */
    fun getStageAddress(stage: JobStage?): String {
        // Zone 0 counts as no zone. Address "High St" with zone 5 gives "High St (<zone 5 name>)",
        // an empty address with zone 5 gives the zone name, and no address with zone 0 gives "".
        if (stage == null) return ""

        var output = ""

        val address = stage.address
        val zone: Short = stage.zone ?: 0
        if (!address.isNullOrEmpty() && zone != 0.toShort()) {
            output = "$address (${ZonesController.getZoneNameFromId(zone)})"
        } else if (address.isNullOrEmpty() && zone != 0.toShort()) {
            output = ZonesController.getZoneNameFromId(zone)
        } else if (address != null) {
            output = address
        }

        return output
    }

    override val isVoiceCommandsActive: SingleObserverConsumableLiveData<Boolean>
        get() = voiceCommandService.onReadyForSpeech

    override val isVoiceCommandsEnabled: Boolean
        get() {
        return SettingsController.useVoiceToAction &&
                Locale.getDefault().language == Locale.ENGLISH.language &&
                (ApiConfiguration.getDriverSettings())!!.useNewAcceptScreen() &&
                SpeechRecognizer.isRecognitionAvailable(context)
    }

    override fun listenForVoiceCommand(canReject: Boolean) {
        val commands: MutableMap<String, Int> = mutableMapOf(
            VoiceCommands.ACCEPT.key to R.array.accept_job_strings
        )

        // The reject phrases are listened for only when rejecting is allowed; keys map to
        // string-array resources of accepted phrases.
        if (canReject) {
            commands[VoiceCommands.REJECT.key] = R.array.reject_job_strings
        }

        voiceCommandService.startVoiceCommands(commands)
    }

    override fun listenForCancelVoiceCommand() {
        voiceCommandService.startVoiceCommands(
            mapOf(
                VoiceCommands.CANCEL.key to R.array.cancel_command_strings
            )
        )
    }

    /**
     * Handles a tick of the user enquiry timeout
     */
    internal fun handleEnquiryTick() {
        // Each tick decrements before checking, so with waitTime 30 the first tick at 1s leaves 29
        // and the 30th tick reaches 0 and rejects; a waitTime of 0 or 1 rejects on the first tick.
        // While paused, no further tick is scheduled, so the countdown stops.
        if (isOffering() && !pauseTimeOut) {
            secondsBeforeRejecting--

            // Basic timing logic: if we haven't timed out, fire a tick (second passed) and carry on. Otherwise,
            // fire a user event and tell ourselves to reject the booking
            if (secondsBeforeRejecting > 0) {
                // Cancel any pending task before scheduling so only one tick chain ever runs.
                timerTask?.cancel()
                timerTask = Timer.schedule(MS_PER_SECOND) { handleEnquiryTick() }

                // Fire a tick
                for (listener in observers.toList()) {
                    listener.onUserEnquiryTick()
                }
            } else {
                // Notify that the enquiry timed out
                timedOut.postValue(Unit)

                // Act as if the booking was rejected
                rejectUserEnquiry(false)
            }
        }
    }

    /**
     * Handles a notification from the crossover that a user enquiry is incoming
     *
     * @param seqNum Sequence number to identify this enquiry
     * @param waitTime The maximum amount of time to wait for a response
     * @param enquiryType The type of the enquiry
     * @param title The title of the enquiry
     * @param offer The text to show to the driver
     */
    @JvmStatic
    fun onUserEnquiryReceived(
        seqNum: Int,
        waitTime: Int,
        enquiryType: Byte, title: String?, offer: String?
    ) {
        job = null
        bookingId = null
        sequenceNumber = seqNum
        this.enquiryType = enquiryType

        text = offer
        // Only TITLE_TYPE uses the supplied title; every other type shows a localized string.
        this.title = when (enquiryType) {
            TITLE_TYPE -> title
            OLD_FOB_TYPE -> MainApplication.getContext()
                .getString(R.string.follow_on_booking_offer)

            else -> MainApplication.getContext().getString(R.string.enquiry)
        }

        // Store the amount of idle time to wait for, and then wait exactly that long for a response
        maxSecondsBeforeRejecting = waitTime
        secondsBeforeRejecting = waitTime

        enquiryState = EnquiryState.OFFERING

        timerTask?.cancel()
        timerTask = Timer.schedule(MS_PER_SECOND) {
            handleEnquiryTick()
        }

        if (UtilMethods.isAppReadyForWork) {
            if (enquiryType == OLD_FOB_TYPE) {
                SoundController.playSound(SoundController.SoundType.LEGACY_JOB_USER_ENQUIRY)
            } else {
                SoundController.playSound(SoundController.SoundType.DEFAULT_USER_ENQUIRY)
            }
        }
        for (listener in observers.toList()) {
            listener.onUserEnquired()
        }
    }

    @JvmStatic
    fun onFobOffer(seqNum: Int, waitTime: Int, bookingID: Long) {
        // A new FOB offer clears the previous job and the TTS and beep flags; details arrive later
        // through setFobJob().
        job = null
        sequenceNumber = seqNum
        bookingId = bookingID
        ttsComplete = false
        voiceBeepPlayed = false
        // NEW_FOB_TYPE is set only here and drives the FOB-specific sound handling.
        enquiryType = NEW_FOB_TYPE
        // Store the amount of idle time to wait for, and then wait exactly that long for a
        // response
        maxSecondsBeforeRejecting = waitTime
        secondsBeforeRejecting = waitTime

        enquiryState = EnquiryState.OFFERING
        timerTask?.cancel()
        timerTask = Timer.schedule(MS_PER_SECOND) {
            handleEnquiryTick()
        }


        // Plays only when the app is ready for work, as playFobSound() otherwise stops the sound.
        if (UtilMethods.isAppReadyForWork) {
            playFobSound()
        }
        for (listener in observers.toList()) {
            listener.onUserEnquired()
        }
    }

    /**
     * Handles a user enquiry cancel message from the crossover
     *
     * @param seqNum Sequence number to identify this enquiry
     */
    @JvmStatic
    fun onUserEnquiryCanceled(seqNum: Int) {
        // Cancels for any other sequence number are stale and ignored.
        if (sequenceNumber != seqNum) return

        // User enquiry canceled, reflect this in our state
        if (isOffering()) {
            MainApplication.getAnswers().logEvent(
                "User_Enquiry",
                bundleOf(
                    "Action" to "Canceled"
                )
            )

            enquiryState = EnquiryState.NONE
            voiceCommandService.stopVoiceCommands()

            SoundController.stopSound(SoundController.SoundType.DEFAULT_USER_ENQUIRY)
            SoundController.stopSound(SoundController.SoundType.LEGACY_JOB_USER_ENQUIRY)
            SoundController.stopSound(SoundController.SoundType.JOB_USER_ENQUIRY)

            for (listener in observers.toList()) {
                listener.onUserEnquiryCanceled()
            }
        }
    }

    /**
     * Interface for any objects wanting to be notified of important events from the controller
     */
    interface Listener {
        fun onUserEnquiryTick()
        fun onUserEnquired()
        fun onJobDetails()

        /**
         * Called when the user enquiry is accepted by the driver
         */
        fun onUserEnquiryAccepted()

        /**
         * Called when the user enquiry is rejected by the driver
         */
        fun onUserEnquiryRejected()

        /**
         * Called when the system cancels an acm the crossover is no longer offering
         */
        fun onUserEnquiryCanceled()
    }

    enum class EnquiryState {
        /**
         * We're currently being offered a user enquiry
         */
        OFFERING,

        /**
         * We're not offering any user enquiry at the moment (either rejected or accepted)
         */
        NONE,
    }
}
