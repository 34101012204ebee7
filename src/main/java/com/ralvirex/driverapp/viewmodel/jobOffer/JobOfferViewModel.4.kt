package com.ralvirex.driverapp.viewmodel.jobOffer

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.adapter.JobDetailsStagesAdapter
import com.ralvirex.driverapp.adapter.OfferDetailsAdapter
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Passenger
import com.ralvirex.driverapp.controllers.JobController
import com.ralvirex.driverapp.controllers.JobOfferController
import com.ralvirex.driverapp.controllers.LocationController
import com.ralvirex.driverapp.controllers.SoundController
import com.ralvirex.driverapp.controllers.UserEnquiryController
import com.ralvirex.driverapp.interfaces.ContextProvider
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.util.DataStore
import com.ralvirex.driverapp.util.DirectionSubject
import com.ralvirex.driverapp.util.JobDataItem
import com.ralvirex.driverapp.util.Timer
import com.ralvirex.driverapp.util.UtilMethods.asLatLng
import com.ralvirex.driverapp.util.VehicleMarker
import com.ralvirex.driverapp.util.isNullIsland
import com.ralvirex.driverapp.viewmodel.BaseInjectionViewModel
import com.ralvirex.driverservice.RalvirexJob
import java.util.Locale
import java.util.TimerTask

class JobOfferViewModel : BaseInjectionViewModel(), JobOfferController.Listener,
    UserEnquiryController.Listener, DirectionSubject.Listener, LocationController.Listener,
    WebAPIConnection.CommandListener {

    private lateinit var jobModel: JobModel

    private var contextProvider: ContextProvider? = null

    private var speech: String? = null
    private var speechTimer: TimerTask? = null

    private var currentMapZoomLevel: Float = 14f

    private val setIncentiveHolderVisible = MutableLiveData<Boolean>()
    private val setPartIncentiveHolderVisible = MutableLiveData<Boolean>()
    private val setIncentiveAmountText = MutableLiveData<String?>()
    private val setIncentiveCountText = MutableLiveData<SpannableString>()
    private val setIncentivePlusVisible = MutableLiveData<Boolean>()
    private val setSurgePriceHolderVisible = MutableLiveData<Boolean>()
    private val surgeAmountText = MutableLiveData<String?>()
    private val setPriceText = MutableLiveData<String?>()
    private val setPriceVisibility = MutableLiveData<Boolean>()
    private val taxiLoc = MutableLiveData<VehicleMarker?>()
    val jobStages = MutableLiveData<List<JobDetailsStagesAdapter.JobDetailStagesUI>>()

    private fun buildRalvirexJobPassengers(job: RalvirexJob?): List<OfferDetailsAdapter.JobDetailUI> =
        if (job != null) {
            // Gives one row per passenger tag, gathering that tag's values from every stage that
            // is shown before acceptance. The label comes from the first match, and repeated
            // values are merged.
            passengerTags.map { headerTag ->
                JobController.getJobStages()
                    ?.mapNotNull { JobController.getStageItem(it, headerTag) }
                    ?.filter { it.isShowBeforeAccept }
                    .takeUnless(List<JobDataItem>?::isNullOrEmpty)
                    ?.let { info ->
                        OfferDetailsAdapter.JobDetailUI(
                            nameStringId = info.first().name,
                            valueString = info.map { it.value.trim() }.toSet().joinToString()
                        )
                    }
            }.filterNotNull()
        } else listOf()

    private fun buildJobPassengers(passengers: List<Passenger>): List<OfferDetailsAdapter.JobDetailUI> =
        mutableListOf<OfferDetailsAdapter.JobDetailUI>().apply {
            addPassengerInfo(passengers, R.string.passenger_name) { it.name }
            addPassengerInfo(passengers, R.string.passenger_phone_number) { it.phoneNumber }
            addPassengerInfo(passengers, R.string.driver_note) { it.driverNote }
            addPassengerInfo(passengers, R.string.drop_off_time) { it.formattedDropOffTime }
            addPassengerInfo(passengers, R.string.your_reference) { it.customerReference }
            addPassengerInfo(passengers, R.string.our_reference) { it.reference }
            addPassengerInfo(passengers, R.string.account_information, ::getAccountInfo)
        }

    private fun MutableList<OfferDetailsAdapter.JobDetailUI>.addPassengerInfo(
        passengers: List<Passenger>,
        nameStringId: Int,
        field: (Passenger) -> String?
    ) {
        // Values are trimmed and de-duplicated across all passengers, and blanks are dropped.
        // ["Ann ", "Ann", null] becomes one "Ann" row. If no value is left, no row is added.
        passengers.map { passenger ->
            field(passenger)?.trim()
        }
            .toSet()
            .filter { it.isNullOrEmpty().not() }
            .takeUnless(List<String?>::isEmpty)
            ?.let { value ->
                add(
                    OfferDetailsAdapter.JobDetailUI(
                        nameStringId = nameStringId,
                        valueString = value.joinToString()
                    )
                )
            }
    }

    private fun buildJobStage(job: Job): List<OfferDetailsAdapter.JobDetailUI> =
        mutableListOf<OfferDetailsAdapter.JobDetailUI>().apply {
            addStageInfo(R.string.extras, job.extras)
            addStageInfo(R.string.job_types, job.capabilities)
            addStageInfo(R.string.job_reference, job.bookingID)
        }

    private fun MutableList<OfferDetailsAdapter.JobDetailUI>.addStageInfo(
        nameStringId: Int,
        field: Any?
    ) {
        // Any value is shown through toString(). Null or whitespace-only values add no row.
        field?.toString()
            ?.trim()
            ?.takeUnless(String::isEmpty)
            ?.also { info ->
                add(
                    OfferDetailsAdapter.JobDetailUI(
                        nameStringId = nameStringId,
                        valueString = info
                    )
                )
            }
    }

    private fun buildRalvirexJobStage(): List<OfferDetailsAdapter.JobDetailUI> =
        JobController.getJobItemList()
            .filter { it.isShowBeforeAccept }
            .filter {
                // Header, address and passenger tags are excluded so those fields are not listed
                // twice.
                it.tag !in listOf(
                    headerTags.map { it.tag },
                    addressTags.map { it.tag },
                    passengerTags.map { it.tag }
                ).flatten()
            }
            .filter { it.value.isNullOrEmpty().not() }
            .map { OfferDetailsAdapter.JobDetailUI(it.name, it.value.trim()) }
            .distinct()

    private fun setupIncentive() {
        // A missing or 1 total counts as a single job. A multi-job incentive shows in full only
        // once progress equals total. At 3 of 5, only the part holder is shown, with the text
        // "3/5".
        val isSingleJob = (jobModel.incentiveTotal ?: 0) <= 1
        val showFullIncentive =
            isSingleJob || jobModel.incentiveTotal == jobModel.incentiveProgress

        setIncentiveHolderVisible.postValue(jobModel.hasIncentive && showFullIncentive)
        setIncentivePlusVisible.postValue(jobModel.hasIncentive && showFullIncentive)

        setPartIncentiveHolderVisible.postValue(jobModel.hasIncentive && !showFullIncentive)

        setPriceText.postValue(getCurrencyString(jobModel.displayPrice))
        setPriceVisibility.postValue(jobModel.displayPrice != null)

        if (jobModel.hasIncentive) {
            setIncentiveAmountText.postValue(getCurrencyString(jobModel.incentiveAmount))

            if (!isSingleJob) {
                setIncentiveCountText.postValue(
                    SpannableString("${jobModel.incentiveProgress}/${jobModel.incentiveTotal}").apply {
                        // Only the progress digits are bold: "12/20" bolds characters 0 to 2.
                        setSpan(
                            StyleSpan(Typeface.BOLD),
                            0,
                            jobModel.incentiveProgress.toString().length,
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                    }
                )
            }
        }

        // A surge is only shown alongside a displayed price, even when hasSurge is true.
        setSurgePriceHolderVisible.postValue(jobModel.hasSurge && jobModel.displayPrice != null)

        if (jobModel.hasSurge) {
            val multiplier =
                jobModel.surgePercentage?.times(0.01)?.plus(1.0) // create factor (Eg 30 -> 1.3)

            // Strips the surge back out of the cost: factor 1.3 and cost 1300 give an original
            // price of 1000 and a surge amount of 300. The division truncates toward zero. This
            // needs both cost and surgePercentage to be non-null whenever hasSurge is true, or it
            // throws.
            val originalPrice = (jobModel.cost!! / multiplier!!).toLong()

            surgeAmountText.postValue(getCurrencyString(jobModel.cost!! - originalPrice))
        }
    }

    private fun setupTextToSpeech() {
        if (isFollowOnBooking() || !JobController.isExpectedBookingCodeJob) {
            val isMicPermissionsGranted = ContextCompat.checkSelfPermission(
                context, Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED

            // Voice commands take priority over plain text-to-speech. They need both the setting
            // and microphone permission.
            if (controller.isVoiceCommandsEnabled() && isMicPermissionsGranted) {
                speech = context.getString(R.string.job_offer_question_new)
                speechTimer?.cancel()

                // Speech waits until the offer sound has finished, plus one second. The earlier
                // task is cancelled first, so only one utterance stays pending.
                speechTimer = Timer.schedule(
                    SoundController.soundDuration[SoundController.SoundType.JOB_OFFER_NO_LOOP]!! + 1000
                ) { playTextToSpeech() }
            } else if (SettingsController.ttsEnabled) {
                if (mainActivity?.textToSpeech != null) {
                    val pickupAddress = controller.ttsAddress

                    // Cleared first so that, with no pickup address, nothing from an earlier offer
                    // gets spoken.
                    speech = null

                    if (pickupAddress != null) {
                        speech =
                            context.getString(R.string.job_offer_at) + " " + pickupAddress.lowercase(
                                Locale.ROOT
                            )

                        speechTimer?.cancel()

                        speechTimer = Timer.schedule(
                            SoundController.soundDuration[SoundController.SoundType.JOB_OFFER_NO_LOOP]!! + 1000
                        ) { playTextToSpeech() }
                    }
                }
            }
        }
    }

    private fun playTextToSpeech() {
        // Checked when the timer fires, because the offer may have ended during the delay.
        if (speech != null && isOffering()) {
            val textToSpeech = mainActivity?.textToSpeech ?: return
            textToSpeech.setOnUtteranceProgressListener(object :
                UtteranceProgressListener() {
                override fun onStart(utteranceId: String) {}

                override fun onDone(utteranceId: String) {
                    if (controller.isVoiceCommandsEnabled()) {
                        // The utterance ends asynchronously, so the offer is checked again before
                        // listening for a command.
                        if (!isOffering()) return

                        controller.listenForVoiceCommand(jobModel.showRejectButton)
                    } else {
                        controller.setTtsComplete()
                    }
                }

                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String) {}
            })
            try {
                // QUEUE_FLUSH drops anything still queued, so this offer's prompt is spoken at
                // once.
                textToSpeech.speak(
                    speech,
                    TextToSpeech.QUEUE_FLUSH,
                    null,
                    "jobOfferPickup"
                )
            } catch (e: Exception) {
                System.out.print(e.stackTrace)
            }
        }
    }

    private fun buildInfo(
        info: String?,
        infoLabelText: MutableLiveData<String?>,
        infoLabel: MutableLiveData<Boolean>
    ): Boolean {
        // Returns whether the label is shown. When hidden, the previous text is left in place.
        return if (!info.isNullOrEmpty()) {
            infoLabelText.postValue(info)
            infoLabel.postValue(true)
            true
        } else {
            infoLabel.postValue(false)
            false
        }
    }

    private fun getAccountInfo(passenger: Passenger?): String? {
        return when {
            // With both present the result is "code, account", e.g. "A12, Smith Ltd". Otherwise it
            // is whichever one is non-empty, or null.
            passenger?.accountCode.isNullOrEmpty().not()
                    && passenger?.account.isNullOrEmpty().not() -> {
                "${passenger?.accountCode}, ${passenger?.account}"
            }

            passenger?.accountCode.isNullOrEmpty().not() -> {
                passenger?.accountCode
            }

            passenger?.account.isNullOrEmpty().not() -> {
                passenger?.account
            }

            else -> null
        }
    }

    /**
     * A null amount stays null rather than being formatted.
     */
    private fun getCurrencyString(value: Long?): String? {
        return value?.let { DataStore.getCurrencyString(it) }
    }

    private val mainActivity: MainActivity?
        get() = (contextProvider?.context as MainActivity?)

    private fun updateVehicleMarker() {
        // Follow-on bookings never show the vehicle marker.
        if (isFollowOnBooking()) return

        val location = LocationController.location
        val position = location?.asLatLng()

        if (isNullIsland(position)) return

        // The first fix posts a new marker at the current zoom level. Later fixes move that same
        // marker in place, so observers get no new value.
        if (taxiLoc.value == null) {
            taxiLoc.postValue(VehicleMarker(position!!, location!!.bearing, currentMapZoomLevel))
        } else {
            taxiLoc.value?.updateMarker(position!!, location!!.bearing)
        }
    }

    companion object {
        private val headerTags: Set<JobController.StageTag> = emptySet()

        private val passengerTags: Set<JobController.StageTag> = emptySet()
        private val addressTags: Set<JobController.StageTag> = emptySet()

    }
}
