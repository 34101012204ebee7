package com.ralvirex.driverapp.viewmodel.jobOffer

import android.speech.tts.TextToSpeech
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job
import com.ralvirex.driverapp.controllers.JobController
import com.ralvirex.driverapp.controllers.JobOfferController
import com.ralvirex.driverapp.controllers.LocationController
import com.ralvirex.driverapp.controllers.UserEnquiryController
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.util.DirectionSubject
import com.ralvirex.driverapp.viewmodel.BaseInjectionViewModel
import com.ralvirex.driverservice.RalvirexJob
import java.util.Locale
import java.util.TimerTask
import kotlinx.coroutines.launch

class JobOfferViewModel : BaseInjectionViewModel(),
    JobOfferController.Listener,
    UserEnquiryController.Listener,
    DirectionSubject.Listener,
    LocationController.Listener,
    WebAPIConnection.CommandListener {

    private var isMapLoaded: Boolean = false

    private var speechTimer: TimerTask? = null

    private var rejected: Boolean = false

    private val setTimerProgress = MutableLiveData<Int>()

    private lateinit var jobModel: JobModel

    private fun challengeUI(job: Job) {
        if (!driverSettings.showIncentives()) return

        // Without a challenge name nothing is shown.
        val challengeName = job.challengeName ?: return
        val challengeIconIds = job.challengeIconIds

        viewModelScope.launch {
            showChallengeJob(challengeName, challengeIconIds, this@JobOfferViewModel)
        }
    }

    private fun challengeUI(job: RalvirexJob?) {
        if (!driverSettings.showIncentives()) return

        val challengeProgress = job?.challengeProgress ?: return

        viewModelScope.launch {
            showChallengeProgress(challengeProgress, this@JobOfferViewModel)
        }
    }

    private fun setupSuperJob() {
        if (!driverSettings.showIncentives()) return

        viewModelScope.launch {
            incentiveController.checkIsSuperJobWithImage(
                isFollowOnBooking, UserEnquiryController.job, JobController.job?.MiscFlags
            )
        }
    }

    private fun setUpInventiveData() {
        if (isFollowOnBooking) {
            // With no job the model keeps whatever values it already had.
            val job = UserEnquiryController.job ?: return
            jobModel.cost = job.earning
            jobModel.displayPrice = job.price ?: job.cost
            // Surge and incentive are flagged only when a price is displayed.
            jobModel.hasSurge = job.surgePercentageNotNull > 0 && jobModel.displayPrice != null
            jobModel.surgePercentage = job.surgePercentageNotNull
            jobModel.hasIncentive = job.incentiveAmountNotNull > 0 && jobModel.displayPrice != null
            jobModel.incentiveAmount = job.incentiveAmountNotNull
            jobModel.incentiveTotal = job.incentiveTotalNotNull
            jobModel.incentiveProgress = job.incentiveProgressNotNull
        } else {
            val job = JobController.job ?: return
            val showPrice = JobController.getJobItem(JobController.StageTag.PRICE)?.isShowBeforeAccept ?: false
            val showCost = JobController.getJobItem(JobController.StageTag.COST)?.isShowBeforeAccept ?: false
            // Price wins over cost when both may be shown before accept; null means nothing is
            // shown, which also keeps the surge and incentive flags off.
            jobModel.displayPrice = if (showPrice) {
                JobController.getPrice()
            } else if (showCost) {
                job.Cost.toLong()
            } else null
            // The driver-paid discount is added only to a visible price, e.g. 1000 plus 200 gives
            // 1200; the stored cost is not changed.
            if(JobController.isDriverPaidDiscount() && jobModel.displayPrice != null){
                jobModel.displayPrice  = jobModel.displayPrice!! + (JobController.getDiscount())
            }
            jobModel.cost = job.Cost.toLong()
            jobModel.surgePercentage = job.surgePercentage
            jobModel.hasSurge = jobModel.surgePercentage != 0 && jobModel.displayPrice != null
            jobModel.hasIncentive = job.incentive != null && jobModel.displayPrice != null
            // With no incentive the amount, total and progress all fall back to zero.
            jobModel.incentiveAmount = if(job.incentive != null) job.incentive!!.amount.toLong() else 0L
            jobModel.incentiveTotal = if(job.incentive != null) job.incentive!!.total else 0
            jobModel.incentiveProgress = if(job.incentive != null) job.incentive!!.progress else 0
        }
    }

    private fun setUpRejectData() {
        // Follow-on bookings can always be rejected, with no penalty time.
        if(jobModel.followOnBooking){
            jobModel.showRejectButton = true
            jobModel.rejectPenaltyTime = 0
        } else {
            val job = JobController.job
            jobModel.rejectPenaltyTime = job?.RejectPenaltyTime ?: 0
            // DispatchType 1 allows rejecting whatever the manual-reject setting says.
            jobModel.showRejectButton = if (job != null && job.DispatchType == 1) {
                true
            } else {
                driverSettings.allowManualRejectBooking()
            }
        }
    }

    private fun acceptJobOffer(voice: Boolean = false){
        analyticsController.logAction(this, "Accept", ("Voice_Command" to voice.toString()))
        if(isFollowOnBooking) {
            UserEnquiryController.acceptUserEnquiry()
        }else {
            JobOfferController.acceptJob()
        }
    }

    override fun onJobRejecting() {
        rejected = true
    }

    override fun onJobRejected() {
        rejected = true
        speechTimer?.cancel()
    }

    override fun onUserEnquiryRejected() {
        // Runs both reject steps so the flag is set and the speech timer is cancelled, as on the
        // job path.
        onJobRejecting()
        onJobRejected()
    }

    override fun onUserEnquired() {
        buildJobOffer()
    }

    override fun onJobOffered(aJob: RalvirexJob?) {
        buildJobOffer()
    }

    override fun onUserEnquiryTick() {
        // Posts elapsed seconds rather than remaining ones, e.g. max 30 and 12 left gives 18.
        setTimerProgress.postValue(
            UserEnquiryController.getMaxSecondsBeforeRejecting() - UserEnquiryController.getSecondsBeforeRejecting()
        )
    }

    override fun onJobOfferTick() {
        setTimerProgress.postValue(
            JobOfferController.maxSecondsBeforeRejecting - JobOfferController.secondsBeforeRejecting
        )
    }

    // Reads out the pickup address once accepted, when it was hidden in the offer
    override fun onJobAccepted(aJob: RalvirexJob?) {
        // Cancelling stops a scheduled offer readout from firing after the job is taken.
        speechTimer?.cancel()
        if(isFollowOnBooking) return
        if (!SettingsController.getTtsEnabled()) return
        val textToSpeech = mainActivity?.textToSpeech ?: return
        val pickup = aJob?.Stages?.firstOrNull { it.Type == RalvirexJob.StageType.PICKUP } ?: return
        if (pickup.ShowAddressBeforeAccept) return
        val address = pickup.Address
        if (address.isEmpty()) return
        val atLocation = context.getString(R.string.job_at)
        val addressString = address.lowercase(Locale.getDefault())
        val text = "$atLocation $addressString"
        // Clearing the listener means no callback set earlier fires when this readout starts or
        // finishes.
        textToSpeech.setOnUtteranceProgressListener(null)
        // QUEUE_FLUSH drops any utterance still queued or playing, so the pickup address is spoken
        // straight away.
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "jobOfferPickup")
    }

    override fun onJobDetails() {
        buildJobOffer()
        // If the map loaded first, the map setup is replayed now and the flag cleared so later
        // details do not repeat it.
        if (isMapLoaded) {
            onMapLoaded()
            isMapLoaded = false
        }
    }

    override fun onUserEnquiryAccepted() {
        speechTimer?.cancel()
    }

}
