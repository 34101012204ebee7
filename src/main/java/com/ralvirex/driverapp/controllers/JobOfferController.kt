/*
 * Runs one job offer at a time through the OFFERING, ACCEPTED, REJECTING and NONE states, counting
 * down the seconds until the offer is auto-rejected and choosing which offer sound to play.
 * onJobReceived resets the per-offer flags, starts a one-second tick chain through Timer.schedule
 * and notifies the attached Listeners. acceptJob, rejectJob and cancelJob each act only while the
 * state is OFFERING. A rejection sends the request, and five seconds later a status query goes out
 * through RalvirexMessenger, whose reply doAfter matches by the stored uuid. init must run first
 * to attach the messenger, the voice-match observer and the background listener.
 */
package com.ralvirex.driverapp.controllers

import android.app.Activity
import android.content.Context
import android.speech.SpeechRecognizer
import androidx.annotation.Keep
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.meter.BackgroundManager
import com.ralvirex.driverapp.services.VoiceCommandService
import com.ralvirex.driverapp.util.RalvirexMessenger
import com.ralvirex.driverapp.util.Configuration
import com.ralvirex.driverapp.util.Connection
import com.ralvirex.driverapp.util.SingleObserverConsumableLiveData
import com.ralvirex.driverapp.util.Timer
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverservice.RalvirexJob
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.Locale
import java.util.TimerTask
import java.util.UUID
import kotlin.jvm.JvmStatic

@Keep
object JobOfferController: RalvirexMessenger.CommandListener, OfferController, KoinComponent {

    private val analyticsController by inject<AnalyticsController>()
    private val voiceCommandService by inject<VoiceCommandService>()
    private val context by inject<Context>()

    private val TICK_DELAY: Long = 1000
    private val CHECK_DELAY: Long = 5000
    /**
     * When true, timerTick returns without decrementing or rescheduling, so the tick chain stops
     * until resumeTimeOutTimer restarts it.
     */
    private var pauseTimeOut = false

    private val observers: MutableList<Listener> = mutableListOf()

    @Keep
    var secondsBeforeRejecting = 0
        private set
    @Keep
    var maxSecondsBeforeRejecting = 0
        private set
    @Keep
    @JvmStatic
    var voiceBeepPlayed = false

    private var jobOfferState = JobOfferState.NONE

    private var tickTask: TimerTask? = null
    private var rejectingTask: TimerTask? = null
    /**
     * Id of the pending status query from rejectingCheck. doAfter handles only a response matching
     * it, and clears it so that reply is handled once.
     */
    private var uuid: UUID? = null
    private var soundHasBeenPlayed = false
    /**
     * With TTS in use, a true value makes playJobOfferSound switch to the looping offer sound. It
     * is set by setTtsComplete and on accept or reject.
     */
    private var ttsComplete = false

    /**
     * Re-evaluates the offer sound on every foreground or background switch, and stops voice
     * recognition when the app goes to the background.
     */
    private val backgroundListener = object : BackgroundManager.Listener {
        override fun onBecameForeground(activity: Activity) = playJobOfferSound()
        override fun onBecameBackground(activity: Activity) {
            playJobOfferSound()
            voiceCommandService.stopVoiceCommands()
        }
    }

    override val timedOut: SingleObserverConsumableLiveData<Unit> = SingleObserverConsumableLiveData()
    override val jobAcceptedViaVoice = SingleObserverConsumableLiveData<Boolean>()
    override val jobRejectedViaVoice = SingleObserverConsumableLiveData<Boolean>()
    override val jobCommandCanceled = SingleObserverConsumableLiveData<Boolean>()

    override val isVoiceCommandsActive: SingleObserverConsumableLiveData<Boolean>
        get() = voiceCommandService.onReadyForSpeech
    /**
     * All four conditions must hold: the voice setting, English as the device language, the new
     * accept screen, and an available speech recognizer.
     */
    override val isVoiceCommandsEnabled: Boolean
        get() = SettingsController.useVoiceToAction
                && Locale.getDefault().language == Locale.ENGLISH.language
                && ApiConfiguration.getDriverSettings().useNewAcceptScreen()
                && SpeechRecognizer.isRecognitionAvailable(context)

    @JvmStatic
    fun init() {
        logMethod()
        RalvirexMessenger.attach(this)
        // Turns a matched voice key into its one-shot event and ignores unknown keys.
        voiceCommandService.onMatch.observeForever({
            when (it) {
                VoiceCommands.ACCEPT.key -> {
                    jobAcceptedViaVoice.postValue(true)
                }
                VoiceCommands.REJECT.key -> jobRejectedViaVoice.postValue(true)
                VoiceCommands.CANCEL.key -> jobCommandCanceled.postValue(true)
            }
        })

        BackgroundManager.get().registerListener(backgroundListener)
    }

    @JvmStatic
    fun onJobReceived(secondsBeforeRejecting: Int, job: RalvirexJob) {
        logMethod(secondsBeforeRejecting, job)
        // Resets the per-offer flags so the sound sequence starts again from the first beep.
        ttsComplete = false
        voiceBeepPlayed = false
        soundHasBeenPlayed = false
        pauseTimeOut = false

        this.secondsBeforeRejecting = secondsBeforeRejecting
        maxSecondsBeforeRejecting = secondsBeforeRejecting
        jobOfferState = JobOfferState.OFFERING
        // Clears any pending query and cancels the previous offer's tasks, so an old timer or
        // status reply cannot act on this offer.
        uuid = null
        rejectingTask?.cancel()
        tickTask?.cancel()
        // Expected booking-code jobs and follow-on bookings get no countdown, so they are not
        // timed out here.
        if (!JobController.isExpectedBookingCodeJob() && !JobController.isFollowOnBooking()) { //Don't time out booking code jobs
            tickTask = Timer.schedule(TICK_DELAY) { timerTick() }
        }

        playJobOfferSound()

        // Iterating a copy lets a listener attach or remove itself during notification without a
        // ConcurrentModificationException.
        for (listener in observers.toList())
            listener.onJobOffered(job)

        // The auto-accept happens after listeners have seen the offer, and it passes acceptJob's
        // guard because the state was set to OFFERING above.
        if (JobController.isExpectedBookingCodeJob()) { //Booking code jobs are accepted automatically
            acceptJob()
        }
    }

    @JvmStatic
    fun onJobRejected(success: Boolean) {
        logMethod(success)
        for (listener in observers.toList()) {
            if (success)
                listener.onJobRejected()
            else
                listener.onJobAccepted(JobController.getJob())
        }

        jobOfferState = JobOfferState.NONE
        voiceCommandService.stopVoiceCommands()
        ttsComplete = true
    }

    @JvmStatic
    fun acceptJob() {
        logMethod()
        if (!isOffering())
            return

        // With mock locations, the accept turns into a non-manual rejection.
        if (Configuration.isMockLocations) {
            rejectJob(manual = false)
            return
        }

        jobOfferState = JobOfferState.ACCEPTED
        voiceCommandService.stopVoiceCommands()
        ttsComplete = true
        autoAcceptBookingId = null
        SoundController.stopSound(SoundController.SoundType.JOB_OFFER)
        for (listener in observers.toList())
            listener.onJobAccepted(JobController.getJob())

        if (JobController.isExpectedBookingCodeJob()) //Set to false for booking codes
            Connection.setRejectNonCodeBookings(false)

        Connection.sendAcceptJob()
        JobController.sendMeterCompanionData()
        StatusController.notifyAllObservers()
    }

    /**
     * Sets REJECTING before notifying listeners. If onJobRejected has not moved the state on
     * within CHECK_DELAY, rejectingCheck queries the status.
     */
    fun rejectJob(manual: Boolean) {
        logMethod(manual)
        if (!isOffering())
            return

        jobOfferState = JobOfferState.REJECTING
        voiceCommandService.stopVoiceCommands()
        SoundController.stopSound(SoundController.SoundType.JOB_OFFER)
        for (listener in observers.toList())
            listener.onJobRejecting()

        Connection.sendRejectJob(manual)
        rejectingTask = Timer.schedule(CHECK_DELAY) { rejectingCheck() }
    }

    @JvmStatic
    fun cancelJob() {
        logMethod()
        if (!isOffering())
            return

        jobOfferState = JobOfferState.REJECTING
        voiceCommandService.stopVoiceCommands()
        SoundController.stopSound(SoundController.SoundType.JOB_OFFER)
        Connection.forceJobRejected()
    }

    @JvmStatic
    fun isOffering(): Boolean {
        playJobOfferSound()
        return jobOfferState == JobOfferState.OFFERING
    }

    @JvmStatic
    fun isRejecting(): Boolean {
        playJobOfferSound()
        return jobOfferState == JobOfferState.REJECTING
    }

    @JvmStatic
    fun attach(observer: Listener) {
        logMethod(observer.javaClass.canonicalName ?: observer.javaClass.name)
        observers.add(observer)
    }

    @JvmStatic
    fun remove(observer: Listener) {
        logMethod(observer.javaClass.canonicalName ?: observer.javaClass.name)
        observers.remove(observer)
    }

    @Keep
    @JvmField
    var autoAcceptBookingId: Long? = null

    override fun pauseTimeOutTimer() {
        pauseTimeOut = true
    }

    /**
     * Cancels the pending tick and ticks at once, so resuming takes one second off right away.
     */
    override fun resumeTimeOutTimer() {
        pauseTimeOut = false
        tickTask?.cancel()
        timerTick()
    }

    /**
     * Returns true when the response answered this controller's query. If the driver is not busy
     * by then, the rejection is forced.
     */
    override fun doAfter(responseObject: RalvirexMessenger.ResponseObject): Boolean {
        return if (UtilMethods.isMessage(uuid, responseObject)) {
            logMethod(responseObject)
            uuid = null
            if (!StatusController.isBusy)
                Connection.forceJobRejected()
            true
        } else
            false
    }

    override fun setTtsComplete() {
        if (!isOffering())
            return

        ttsComplete = true
        playJobOfferSound()
    }

    /**
     * Example in the foreground with voice commands: the first call plays JOB_OFFER_NO_LOOP and
     * sets voiceBeepPlayed, and later calls stop the sound. With TTS, once ttsComplete is set the
     * looping JOB_OFFER plays. In the background, or with neither voice nor TTS, the looping sound
     * plays. Outside OFFERING the sound stops.
     */
    private fun playJobOfferSound() {
        if (jobOfferState == JobOfferState.OFFERING
                && UtilMethods.isAppReadyForWork
                && !JobController.isExpectedBookingCodeJob()) {

            val useVoice = isVoiceCommandsEnabled && !JobController.isFollowOnBooking()
            // TTS needs a readable pickup address and the TTS setting, and is not used while voice
            // commands are.
            val useTTS = getTtsAddress() != null && SettingsController.ttsEnabled && !useVoice

            if (useTTS && ttsComplete && !BackgroundManager.get().isInBackground) {
                SoundController.playSound(SoundController.SoundType.JOB_OFFER)
            } else if ((useVoice || useTTS) && voiceBeepPlayed && !BackgroundManager.get().isInBackground) {
                SoundController.stopSound(SoundController.SoundType.JOB_OFFER)
            } else {
                if (!voiceBeepPlayed && (useVoice || useTTS) && !BackgroundManager.get().isInBackground) {
                    SoundController.playSound(SoundController.SoundType.JOB_OFFER_NO_LOOP)
                } else {
                    SoundController.playSound(SoundController.SoundType.JOB_OFFER)
                }

                voiceBeepPlayed = true
                soundHasBeenPlayed = true
            }

        } else {
            SoundController.stopSound(SoundController.SoundType.JOB_OFFER)
        }
    }

    override fun getTtsAddress(): String? {
        // When the destination is hidden, only the first stage is considered. The result comes
        // from the first visible pickup stage and can still be null if that stage is visible only
        // through its Data items.
        return (JobController.getJobStages() ?: emptyList<RalvirexJob.Stage>())
                .take(if (JobController.hideDestination()) 1 else Int.MAX_VALUE)
                .filter { it.Type == RalvirexJob.StageType.PICKUP && showStage(it) }
                .map { getStageAddress(it).second }
                .firstOrNull()
    }

    fun showStage(stage: RalvirexJob.Stage): Boolean {
        val postcodeAndZone = JobController.getStageItem(stage, JobController.StageTag.POSTCODE_AND_ZONE)
        val pickupZone = JobController.getStageItem(stage, JobController.StageTag.PICKUP_ZONE)

        // A stage is visible before accepting if any of its four sources allows it: the address,
        // postcode-and-zone, the pickup zone (pickup stages only) or any Data item.
        return (stage.ShowAddressBeforeAccept && !stage.Address.isNullOrEmpty())
                || (postcodeAndZone != null && postcodeAndZone.isShowBeforeAccept && !postcodeAndZone.value.isNullOrEmpty())
                || (pickupZone != null && pickupZone.isShowBeforeAccept && stage.Type == RalvirexJob.StageType.PICKUP
                        && !pickupZone.value.isNullOrEmpty())
                || stage.Data.any { it.ShowBeforeAccept }
    }

    // Returns the tags that still need showing, together with the address shown before accepting
    fun getStageAddress(stage: RalvirexJob.Stage): Pair<Set<JobController.StageTag>, String?> {
        val tags = mutableSetOf(JobController.StageTag.POSTCODE_AND_ZONE, JobController.StageTag.PICKUP_ZONE)
        val postcodeAndZone = JobController.getStageItem(stage, JobController.StageTag.POSTCODE_AND_ZONE)
        val pickupZone = JobController.getStageItem(stage, JobController.StageTag.PICKUP_ZONE)

        // Precedence is full address, then postcode-and-zone, then pickup zone, and the tag used
        // as the address leaves the set. Example: no address shown but postcode shown gives
        // {PICKUP_ZONE} with the postcode value.
        val address = when {
            stage.ShowAddressBeforeAccept && !stage.Address.isNullOrEmpty() -> stage.Address
            postcodeAndZone != null && postcodeAndZone.isShowBeforeAccept && !postcodeAndZone.value.isNullOrEmpty() -> {
                tags.remove(JobController.StageTag.POSTCODE_AND_ZONE)
                postcodeAndZone.value
            }
            pickupZone != null && pickupZone.isShowBeforeAccept && stage.Type == RalvirexJob.StageType.PICKUP
                    && !pickupZone.value.isNullOrEmpty() -> {
                tags.remove(JobController.StageTag.PICKUP_ZONE)
                pickupZone.value
            }
            else -> null
        }

        return tags to address
    }

    override fun listenForVoiceCommand(canReject: Boolean) {
        val commandsWithKeys = mutableMapOf(
                VoiceCommands.ACCEPT.key to R.array.accept_job_strings
        )

        // Reject phrases are listened for only when rejecting is allowed. Matches come back
        // through the onMatch observer in init.
        if (canReject) {
            commandsWithKeys.put(VoiceCommands.REJECT.key, R.array.reject_job_strings)
        }

        voiceCommandService.startVoiceCommands(commandsWithKeys)
    }

    override fun listenForCancelVoiceCommand() {
        voiceCommandService.startVoiceCommands(mapOf(
                VoiceCommands.CANCEL.key to R.array.cancel_command_strings
        ))
    }

    /**
     * Each tick schedules the next one. Starting from 3, two ticks notify listeners at 2 and 1,
     * and the third reaches 0, posts timedOut and rejects as non-manual.
     */
    internal fun timerTick() {
        logMethod()

        if (jobOfferState != JobOfferState.OFFERING || pauseTimeOut) return
        secondsBeforeRejecting--
        if (secondsBeforeRejecting <= 0) {
            timedOut.postValue(Unit)
            rejectJob(manual = false)
        } else {
            tickTask = Timer.schedule(TICK_DELAY) { timerTick() }
            for (listener in observers.toList())
                listener.onJobOfferTick()
        }
    }

    internal fun rejectingCheck() {
        logMethod()
        // A state that has left REJECTING means the rejection was already confirmed, so no query
        // is sent.
        if (jobOfferState != JobOfferState.REJECTING) return
        uuid = RalvirexMessenger.queryStatus(null)
    }

    /**
     * Callbacks run on every attached observer, in attach order, for each offer event.
     */
    interface Listener {

        fun onJobOffered(aJob: RalvirexJob?)
        fun onJobRejecting()
        fun onJobAccepted(aJob: RalvirexJob?)
        fun onJobOfferTick()
        fun onJobRejected()
    }

    enum class JobOfferState {

        OFFERING,
        ACCEPTED,
        REJECTING,
        NONE
    }

    /**
     * Both overloads send the calling class, plus any given parameters, to the analytics
     * controller.
     */
    private fun logMethod() {
        analyticsController.logMethod(this::class.java)
    }

    private fun logMethod(vararg aParams: Any?) {
        analyticsController.logMethod(this.javaClass, *aParams)
    }
}
