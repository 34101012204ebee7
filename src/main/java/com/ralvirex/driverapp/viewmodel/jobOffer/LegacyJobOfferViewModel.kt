/*
 * Drives the job-offer screen for two kinds of offer: a normal offer held by JobOfferController,
 * or a follow-on booking held by UserEnquiryController, chosen by the "Follow_On_Booking" flag in
 * arguments. The lifecycle callbacks attach to the matching controller and DirectionSubject, whose
 * callbacks call buildJobOffer to rebuild the view. buildJobOffer fills the title, details card,
 * stage list, incentive and surge blocks, then schedules a spoken pickup address. Every value
 * reaches the view through the MutableLiveData fields via postValue. The shared state is the
 * fetched route, the rejected flag and the pending speech text and timer. setContextProvider must
 * be called before any lifecycle callback, because nearly every step reads context.
 */
package com.ralvirex.driverapp.viewmodel.jobOffer

import android.content.Context
import android.graphics.Color
import android.graphics.Paint.STRIKE_THRU_TEXT_FLAG
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.base.utils.DriverSettings
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job
import com.ralvirex.driverapp.businesslogic.jobhistory.models.JobStage
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Passenger
import com.ralvirex.driverapp.businesslogic.jobhistory.models.PaymentType
import com.ralvirex.driverapp.businesslogic.locale.LocaleConfig
import com.ralvirex.driverapp.businesslogic.utils.scheduledPickupDate
import com.ralvirex.driverapp.controllers.JobController
import com.ralvirex.driverapp.controllers.JobOfferController
import com.ralvirex.driverapp.controllers.LocationController
import com.ralvirex.driverapp.controllers.UserEnquiryController
import com.ralvirex.driverapp.controllers.ZonesController
import com.ralvirex.driverapp.data.Route
import com.ralvirex.driverapp.interfaces.ContextProvider
import com.ralvirex.driverapp.util.DataStore
import com.ralvirex.driverapp.util.DirectionSubject
import com.ralvirex.driverapp.util.KmpModelConverters.getRalvirexStageType
import com.ralvirex.driverapp.util.Timer
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.view.layout.listener.OnSwipedListener
import com.ralvirex.driverservice.RalvirexJob
import com.google.android.gms.maps.model.LatLng
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome
import java.text.DateFormat
import java.util.Locale
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import kotlin.math.ceil

class LegacyJobOfferViewModel : ViewModel(), DefaultLifecycleObserver, OnSwipedListener, JobOfferController.Listener, UserEnquiryController.Listener, DirectionSubject.Listener {

    /**
     * One row of the stage list posted through setDetails. It is built by buildJobStage for a
     * follow-on booking and by buildRalvirexJobStage for a normal offer. extraText is the
     * newline-joined "label: value" detail text shown under the address.
     */
    data class Stage(
        val showConnector: Boolean,
        val stageNubVisibility: Boolean,
        @DrawableRes val stageConnectorBackgroundResource: Int?,
        val jobCharText: String,
        @ColorInt val stageNubBackgroundColor: Int,
        @DrawableRes val jobCharBackgroundResource: Int,
        @ColorInt val textColor: Int,
        val addressText: String,
        val extraText: String
    )

    /**
     * Styling that setupStageType works out for one stage. buildJobStage and buildRalvirexJobStage
     * copy it into a Stage.
     */
    private data class StageTypeData(
        val addressText: String,
        val stageConnectorIsVisible: Boolean,
        @DrawableRes val stageConnectorBackgroundResource: Int?,
        @ColorInt val stageNubBackgroundColor: Int,
        @DrawableRes val jobCharBackgroundResource: Int,
        val stageNubVisibility: Boolean,
        val jobCharText: String
    )

    /**
     * True while a follow-on booking's job has not arrived yet; in that case buildJobOffer stops
     * after the title and timer are set.
     */
    val showLoading = MutableLiveData<Boolean>()

    /**
     * Ordered stage rows, one per shown stage. setDetailsCardVisible is false when the list is
     * empty or while rejecting.
     */
    val setDetails = MutableLiveData<List<Stage>>()
    val setDetailsCardVisible = MutableLiveData<Boolean>()
    val setDetailsCardColour = MutableLiveData<Int>()

    /**
     * Countdown bar and title state. setTimerMax and setTimerProgress count elapsed seconds, not
     * remaining ones.
     */
    val setTimerVisible = MutableLiveData<Boolean>()
    val setSubInfoVisible = MutableLiveData<Boolean>()
    val setSubInfoText = MutableLiveData<String>()
    val setInfoText = MutableLiveData<String>()
    val setInfoColour = MutableLiveData<Int>()
    val setTimerMax = MutableLiveData<Int>()
    val setTimerProgress = MutableLiveData<Int>()
    val setTimerColour = MutableLiveData<Int>()

    /**
     * ETA label, filled only by result() once a route arrives, and hidden by setupJobDetailsCard
     * until then.
     */
    val setEtaLabelVisible = MutableLiveData<Boolean>()
    val setEtaLabelText = MutableLiveData<String>()
    val setEtaLabelColour = MutableLiveData<Int>()

    /**
     * Payment-type label. Its icon is a white-tinted FontAwesome drawable taken from the payment
     * type.
     */
    val setTypeLabelVisible = MutableLiveData<Boolean>()
    val setTypeLabelText = MutableLiveData<String>()
    val setTypeLabelColour = MutableLiveData<Int>()
    val setTypeLabelIcon = MutableLiveData<IconicsDrawable?>()

    /**
     * Reject-penalty label, shown only for a normal offer whose RejectPenaltyTime is above zero.
     */
    val setPenaltyTimeVisible = MutableLiveData<Boolean>()
    val setPenaltyTimeText = MutableLiveData<String>()

    /**
     * Label bar holding the time, passenger, luggage, payment and ETA labels. It is visible if any
     * of them can show.
     */
    val setLabelBarVisible = MutableLiveData<Boolean>()

    /**
     * For a highly rated passenger the label shows without the passenger icon. Otherwise the label
     * and icon follow whether a passenger count exists.
     */
    val setPassengerIconVisible = MutableLiveData<Boolean>()
    val setPassengerHighRatedVisible = MutableLiveData<Boolean>()
    val setPassengerLabelVisible= MutableLiveData<Boolean>()

    /**
     * Each group of text, colour and visibility here is set together by buildInfo.
     */
    val setTimeText = MutableLiveData<String>()
    val setTimeColour = MutableLiveData<Int>()
    val setTimeVisible = MutableLiveData<Boolean>()

    val setPassengerText = MutableLiveData<String>()
    val setPassengerColour = MutableLiveData<Int>()
    val setPassengerVisible = MutableLiveData<Boolean>()

    val setLuggageText = MutableLiveData<String>()
    val setLuggageColour = MutableLiveData<Int>()
    val setLuggageVisible = MutableLiveData<Boolean>()

    /**
     * Incentive block filled by setupIncentive. The count text and complete text are spans with
     * bold parts.
     */
    val setIncentiveHolderVisible = MutableLiveData<Boolean>()
    val setIncentiveAmountText = MutableLiveData<String>()
    val setIncentiveCountVisible = MutableLiveData<Boolean>()
    val setIncentiveCompleteText = MutableLiveData<SpannableString>()
    val setIncentiveCountText = MutableLiveData<SpannableString>()
    val setIncentiveInnerBgColour = MutableLiveData<Drawable>()
    val setIncentivePlusVisible = MutableLiveData<Boolean>()

    /**
     * Surge block showing the struck-through pre-surge price next to the current estimated price.
     */
    val setSurgePriceHolderVisible = MutableLiveData<Boolean>()
    val setOldPriceText = MutableLiveData<String>()
    val setOldPricePaintFlags = MutableLiveData<Int>()
    val setPriceText = MutableLiveData<String>()

    /**
     * Whether the driver may swipe to reject. Follow-on bookings always allow it; normal offers
     * follow settings and dispatch type.
     */
    val setAllowReject = MutableLiveData<Boolean>()

    /**
     * Launch arguments holding "Follow_On_Booking" and "Booking_Id". They must be set before
     * onCreate, since followOnBooking is read on every call.
     */
    var arguments: Bundle? = null

    /**
     * Short time format in the device locale, used for the follow-on booking's scheduled pickup
     * time.
     */
    private val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault())

    /**
     * Set once a rejection starts or completes. After that, bookingId reports null.
     */
    private var rejected = false

    /**
     * Source of context. It must be set through setContextProvider before any method that reads
     * context runs.
     */
    private var contextProvider: ContextProvider? = null

    /**
     * Text for the delayed pickup announcement. setupTextToSpeech sets it and playTextToSpeech
     * reads it.
     */
    private var speech: String? = null
    /**
     * Pending delayed announcement. It is cancelled on stop, on accept and on reject, and replaced
     * on each rebuild so only one is queued.
     */
    private var speechTimer: TimerTask? = null


    /**
     * Route from the driver toward the pickup. It is cleared in onCreate so a new directions
     * request is made, and is non-null once result() accepts one.
     */
    private var route: Route? = null

    /**
     * Read from arguments on every access, so changing arguments switches which controller every
     * method uses.
     */
    private val followOnBooking: Boolean get() = arguments?.getBoolean("Follow_On_Booking") == true
    /**
     * The booking id from arguments, or null once rejected or when arguments are missing.
     * Bundle.getLong gives 0 when the key is absent.
     */
    val bookingId: Long? get() = arguments?.getLong("Booking_Id")?.takeUnless { rejected }

    /**
     * Both getters fetch the current instance on every access rather than caching it.
     */
    private val driverSettings: DriverSettings get() = ApiConfiguration.getDriverSettings()
    private val directionSubject: DirectionSubject get() = DataStore.getDirectionSubject()

    /**
     * Throws if setContextProvider has not been called.
     */
    private val context: Context get() { return contextProvider!!.getContext() }
    /**
     * The cast requires the provided context to be the MainActivity, which owns the meter and the
     * TextToSpeech instance.
     */
    private val mainActivity: MainActivity get() = context as MainActivity

    companion object {
        /**
         * Tag sent with each directions request. result() drops routes returned under any other
         * tag.
         */
        private const val ROUTE_TAG = "JobOfferViewModel"
    }


    /**
     * Runs once per lifecycle owner, before onStart attaches listeners. It hides the meter and
     * either shows the rejecting state or builds the full offer.
     */
    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)

        // Forces setupJobDetailsCard to request a fresh route for this offer instead of reusing an
        // old one.
        route = null

        mainActivity.internalMeter.forceHideMeter()

        // A job offer that is already being rejected only shows the rejecting state
        if (!followOnBooking && JobOfferController.isRejecting()) {
            onJobRejecting()
        } else {
            buildJobOffer()
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)

        // Attaches first, then checks whether the offer is still live. If it ended while the
        // screen was away, the activity is told at once instead of waiting for a callback that has
        // already passed.
        if (followOnBooking) {
            UserEnquiryController.attach(this)
            if (!UserEnquiryController.isOffering()) {
                mainActivity.onUserEnquiryCanceled()
            }
        } else {
            JobOfferController.attach(this)

            // A normal offer that is no longer offered counts as accepted if JobController still
            // holds a job, and as rejected otherwise.
            val job = JobController.getJob()
            if (!JobOfferController.isOffering() && job != null) {
                mainActivity.onJobAccepted(job)
            } else if (!JobOfferController.isOffering()) {
                mainActivity.onJobRejected()
            }
        }

        // Route results arrive through result() only while the screen is started.
        directionSubject.attach(this)
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)

        // Stops a pending announcement so it cannot speak after the screen leaves view.
        speechTimer?.cancel()

        if (followOnBooking) {
            UserEnquiryController.remove(this)
        } else {
            JobOfferController.remove(this)
        }

        directionSubject.remove(this)
    }

    // JobOfferController.Listener
    override fun onJobRejecting() {
        // Hides everything except the title text, which becomes the rejecting message.
        setDetailsCardVisible.postValue(false)
        setTimerVisible.postValue(false)
        setSubInfoVisible.postValue(false)

        setIncentiveHolderVisible.postValue(false)
        setIncentivePlusVisible.postValue(false)
        setSurgePriceHolderVisible.postValue(false)

        setInfoText.postValue(context.getString(R.string.rejecting_caps))
        // From here on, bookingId reports null.
        rejected = true
    }

    // JobOfferController.Listener
    override fun onJobRejected() {
        rejected = true
        speechTimer?.cancel()
    }

    // UserEnquiryController.Listener
    override fun onUserEnquiryRejected() {
        // A rejected follow-on booking takes both steps of the normal path: the rejecting view
        // first, then the rejected cleanup.
        onJobRejecting()
        onJobRejected()
    }

    /**
     * Routes the swipe to the controller for this offer kind. The true argument on reject is
     * passed through unchanged to the controller.
     */
    override fun onLayoutSwiped(accepted: Boolean) {
        if (followOnBooking) {
            if (accepted) {
                UserEnquiryController.acceptUserEnquiry()
            } else {
                UserEnquiryController.rejectUserEnquiry(true)
            }
        } else {
            if (accepted) {
                JobOfferController.acceptJob()
            } else {
                JobOfferController.rejectJob(true)
            }
        }
    }

    // UserEnquiryController.Listener
    override fun onUserEnquired() {
        // Called when the follow-on job arrives. Rebuilding replaces the loading state posted by
        // the first buildJobOffer.
        buildJobOffer()
    }

    // UserEnquiryController.Listener
    override fun onUserEnquiryCanceled() {}

    // JobOfferController.Listener
    override fun onJobOffered(aJob: RalvirexJob?) {
        buildJobOffer()
    }

    // UserEnquiryController.Listener
    override fun onUserEnquiryAccepted() {
        speechTimer?.cancel()
    }

    // UserEnquiryController.Listener
    override fun onUserEnquiryTick() {
        // Posts elapsed seconds. For example, a max of 30 with 20 seconds left posts 10.
        setTimerProgress
                .postValue(UserEnquiryController.maxSecondsBeforeRejecting -
                        UserEnquiryController.secondsBeforeRejecting)
    }

    // JobOfferController.Listener
    override fun onJobOfferTick() {
        setTimerProgress
                .postValue(JobOfferController.maxSecondsBeforeRejecting -
                        JobOfferController.secondsBeforeRejecting)
    }

    override fun onJobDetails() {
        buildJobOffer()
    }

    // JobOfferController.Listener
    override fun onJobAccepted(aJob: RalvirexJob?) {
        // Cancels the pre-accept announcement so it cannot overlap the spoken pickup below.
        speechTimer?.cancel()

        if (followOnBooking || !SettingsController.ttsEnabled) {
            return
        }

        // Returns without speaking if the activity has no TextToSpeech instance.
        val textToSpeech: TextToSpeech = mainActivity.textToSpeech ?: return

        val pickup: RalvirexJob.Stage =
            aJob?.Stages?.firstOrNull { it.Type == RalvirexJob.StageType.PICKUP } ?: return

        // Speaks only when the address was hidden before accepting and is now present, so the
        // driver hears an address they have not yet seen.
        if (pickup.ShowAddressBeforeAccept || pickup.Address.isEmpty()) {
            return
        }

        val speech =
            context.getString(R.string.job_at) + " " + pickup.Address.lowercase(Locale.getDefault())

        // Removes any listener left by playTextToSpeech. QUEUE_FLUSH drops anything still queued
        // before speaking.
        textToSpeech.setOnUtteranceProgressListener(null)
        textToSpeech.speak(speech, TextToSpeech.QUEUE_FLUSH, null, "jobOfferPickup")
    }

    // DirectionSubject.Listener
    override fun result(tag: String, route: Route?) {
        // Ignores empty results and routes requested under other tags. An accepted route is stored
        // so later rebuilds do not request another.
        if (route == null || tag != ROUTE_TAG) {
            return
        }

        this.route = route

        val etas = mutableListOf<String>()

        if (driverSettings.showPickupDuration()) {
            // route.duration is in seconds and toMinutes truncates, so 150 seconds shows as 2
            // minutes.
            etas.add(context.getString(R.string.format_time_mins, TimeUnit.SECONDS.toMinutes(route.duration.toLong())))
        }
        if (driverSettings.showPickupDistance()) {
            etas.add(UtilMethods.formatDistance(route.distance, LocaleConfig.useMiles, context))
        }
        // With both settings off, the ETA label is left hidden.
        if (etas.isEmpty()) {
            return
        }

        val first = etas.first()
        // With both parts present, the label is the duration followed by the distance in
        // parentheses; otherwise it is the single part alone.
        val eta = if (etas.size > 1) {
            "$first (${etas.last()})"
        } else {
            first
        }
        setEtaLabelVisible.postValue(true)
        setEtaLabelText.postValue(eta)
        setEtaLabelColour.postValue(ContextCompat.getColor(context, R.color.job_alert_default_text))
    }

    /**
     * Rebuilds the whole offer view from the current controller state. It is called on create, on
     * each offer or enquiry arrival and on job details.
     */
    private fun buildJobOffer() {
        if (followOnBooking) {
            // Sets the maximum before the first progress value so the bar scales correctly. The
            // matching tick method posts the current elapsed time.
            setTimerMax.postValue(UserEnquiryController.maxSecondsBeforeRejecting)
            onUserEnquiryTick()
        } else {
            setTimerMax.postValue(JobOfferController.maxSecondsBeforeRejecting)
            onJobOfferTick()
        }

        setTimerVisible.postValue(true)
        setDetailsCardColour.postValue(ContextCompat.getColor(context, R.color.cardview_dark_background))
        setupJobTitleDetails()

        // Until the follow-on job is known, only the title and timer can be shown. onUserEnquired
        // calls this method again once the job arrives.
        if (followOnBooking && UserEnquiryController.job == null) {
            showLoading.postValue(true)
            return
        }

        showLoading.postValue(false)

        // Order matters: setupJobDetailsCard may start a route request, and setupTextToSpeech uses
        // the same stage filtering as setupJobStages.
        setupJobDetailsCard()
        setupJobStages()
        setupIncentive()
        setupTextToSpeech()
    }

    /**
     * Sets the title text, its colour, the timer colour, the reject permission, the sub-info line
     * and, for normal offers, the penalty label.
     */
    private fun setupJobTitleDetails() {
        val prefix: String
        val textColour: Int
        val progressColour: Int

        if (followOnBooking) {
            prefix = context.getString(R.string.follow_on_job_offer)
            textColour = ContextCompat.getColor(context, R.color.job_alert_1_text)
            progressColour = ContextCompat.getColor(context, R.color.job_alert_1_progress)

            setAllowReject.postValue(true)
            setTimerColour.postValue(progressColour)
            setInfoColour.postValue(textColour)
            setInfoText.postValue(prefix)

            val userEnquiry: Job? = UserEnquiryController.job
            if (userEnquiry == null) {
                setSubInfoVisible.postValue(false)
                return
            }

            // A blank company name is treated as absent, so no "booked for" line is shown for it.
            val bookedForCompany = userEnquiry.bookedForCompany?.takeUnless { it.isBlank() }
            val subInfoStr =
                if (bookedForCompany != null) context.getString(R.string.msg_booked_for, bookedForCompany).plus("\n") else null

            if (subInfoStr != null) {
                setSubInfoText.postValue(subInfoStr)
                setSubInfoVisible.postValue(true)
            } else {
                setSubInfoVisible.postValue(false)
            }
        } else {
            // With no job held, nothing in the title is updated.
            val aJob: RalvirexJob = JobController.getJob() ?: return

            val penaltyTime = aJob.RejectPenaltyTime
            val dispatchType = aJob.DispatchType.toInt()
            val isAppBooking = JobController.isAppBooking()
            val isIgoBooking = JobController.isIgoBooking()

            // Starts from the manual-reject setting. Dispatch type 1 overrides it to true below.
            var allowReject = driverSettings.allowManualRejectBooking()

            val bookedForCompany = JobController.getFirstStageItemValue(JobController.StageTag.BOOKED_FOR_COMPANY)
                ?.takeUnless { it.isBlank() }
            val subInfoStr =
                if (bookedForCompany != null) context.getString(R.string.msg_booked_for, bookedForCompany).plus("\n") else null

            // Under a minute shows seconds; otherwise minutes are rounded up. For example, 45
            // shows 45 seconds and 90 becomes ceil(1.5) = 2 minutes.
            if (penaltyTime > 0) {
                setPenaltyTimeVisible.postValue(true)

                val penaltyTimeStr = if (penaltyTime < 60) {
                    context.getString(R.string.reject_penalty_second, penaltyTime)
                } else {
                    val minutes = ceil(penaltyTime / 60.0).toInt()
                    context.getString(R.string.reject_penalty_minute, minutes)
                }

                setPenaltyTimeText.postValue(penaltyTimeStr)
            } else {
                setPenaltyTimeVisible.postValue(false)
            }

            // Colours depend on dispatch type and on whether the booking came from the app. Type 2
            // uses its own colours whatever the app flag.
            when (dispatchType) {
                1 -> {
                    if (isAppBooking) {
                        textColour = ContextCompat.getColor(
                            context,
                            R.color.job_alert_app_text
                        )
                        progressColour = ContextCompat.getColor(
                            context,
                            R.color.job_alert_app_progress
                        )
                    } else {
                        textColour = ContextCompat.getColor(
                            context,
                            R.color.job_alert_1_text
                        )
                        progressColour = ContextCompat.getColor(
                            context,
                            R.color.job_alert_1_progress
                        )
                    }

                    allowReject = true
                }
                2 -> {
                    textColour = ContextCompat.getColor(context, R.color.job_alert_2_text)
                    progressColour =
                        ContextCompat.getColor(context, R.color.job_alert_2_progress)
                }
                else -> {
                    if (isAppBooking) {
                        textColour = ContextCompat.getColor(
                            context,
                            R.color.job_alert_app_text
                        )
                        progressColour = ContextCompat.getColor(
                            context,
                            R.color.job_alert_app_progress
                        )
                    } else {
                        textColour = ContextCompat.getColor(
                            context,
                            R.color.job_alert_default_text
                        )
                        progressColour = ContextCompat.getColor(
                            context,
                            R.color.job_alert_default_progress
                        )
                    }
                }
            }

            setAllowReject.postValue(allowReject)
            setTimerColour.postValue(progressColour)
            setInfoColour.postValue(textColour)

            // The igo and app titles always show the sub-info line. A plain offer shows it only
            // when there is a "booked for" company.
            if (isIgoBooking) {
                setInfoText.postValue(context.getString(R.string.igo_job_offer))
                setSubInfoVisible.postValue(true)
            } else if (isAppBooking) {
                setInfoText.postValue(context.getString(R.string.app_job_offer))
                setSubInfoVisible.postValue(true)
            } else {
                setInfoText.postValue(context.getString(R.string.job_offer))
                setSubInfoVisible.postValue(subInfoStr != null)
            }

            // Without a company name, the sub-info falls back to the app-offer subtitle. A plain
            // offer keeps that line hidden.
            if (subInfoStr != null) {
                setSubInfoText.postValue(subInfoStr)
            } else {
                setSubInfoText.postValue(context.getString(R.string.app_job_offer_sub))
            }
        }
    }

    /**
     * Fills the label bar, starts a route request when needed and sets the payment-type label.
     * Each value comes from the follow-on job or from the normal job's stage items, depending on
     * the offer kind.
     */
    private fun setupJobDetailsCard() {
        val pickupLatLng: LatLng?
        var pickupTart: String?
        val passengerCount: String?
        val luggage: String?
        val isCash: Boolean
        val isPrepay: Boolean
        val isAccount: Boolean
        val paymentType: JobController.PaymentType
        val isPassengerHighRated: Boolean

        if (followOnBooking) {
            val userEnquiry: Job? = UserEnquiryController.job
            if (userEnquiry == null) {
                return
            }

            // Only the first stage is used as the pickup. If the job has no stages, the pickup
            // position is null and no route is requested.
            val stage: JobStage? = userEnquiry.getStagesNotNull().firstOrNull()

            pickupLatLng = UtilMethods.toLatLng(stage?.jobAddress)
            pickupTart = userEnquiry.scheduledPickupDate?.let { timeFormat.format(it.time) }
            passengerCount = userEnquiry.passengerCount?.toString()
            luggage = userEnquiry.luggage?.toString()
            isCash = userEnquiry.getPaymentType() == PaymentType.CASH
            isPrepay = userEnquiry.getPaymentType() == PaymentType.PREPAY
            isAccount = userEnquiry.getPaymentType() == PaymentType.ACCOUNT
            // Loyalty prepay overrides the job's own payment type with Reward.
            paymentType = if (userEnquiry.isLoyaltyPrePay()) {
                JobController.PaymentType.Reward
            } else {
                JobController.PaymentType.get(userEnquiry.getPaymentType())
            }
            isPassengerHighRated = userEnquiry.isPassengerReliability()

        } else {
            // For a normal offer, each value counts only if the item is flagged to show before
            // accept and is non-empty. Otherwise it stays null and its label hides.
            val firstStage: RalvirexJob.Stage? = JobController.getFirstStage()

            pickupLatLng = UtilMethods.toLatLng(firstStage)

            pickupTart =
                JobController.getStageItem(firstStage, JobController.StageTag.EXPECTED_PICKUP_TIME)
                    ?.takeIf { it.isShowBeforeAccept && it.value.isNotEmpty() }?.value

            passengerCount =
                JobController.getStageItem(firstStage, JobController.StageTag.NUMBER_OF_PASSENGERS)
                    ?.takeIf { it.isShowBeforeAccept && it.value.isNotEmpty() }?.value

            luggage = JobController.getStageItem(firstStage, JobController.StageTag.LUGGAGE)
                ?.takeIf { it.isShowBeforeAccept && it.value.isNotEmpty() }?.value

            // The payment flags are true whenever the item is visible and non-empty, whatever its
            // text says.
            isCash = JobController.getJobItem(JobController.StageTag.IS_CASH_JOB)
                ?.takeIf { it.isShowBeforeAccept && it.value.isNotEmpty() }?.value != null

            isPrepay = JobController.getJobItem(JobController.StageTag.IS_CARD_JOB)
                ?.takeIf { it.isShowBeforeAccept && it.value.isNotEmpty() }?.value != null

            isAccount =  JobController.getJobItem(JobController.StageTag.IS_CUSTOMER_ACCOUNT_JOB)
                ?.takeIf { it.isShowBeforeAccept && it.value.isNotEmpty() }?.value != null

            paymentType = JobController.getPaymentType()
            isPassengerHighRated = JobController.isPassengerHighlyRated()
        }

        // Hidden until result() posts a route. If a route is already stored, the label stays
        // visible.
        setEtaLabelVisible.postValue(route != null)

        // Requests directions only once per offer and only if some ETA setting needs them. The
        // answer returns asynchronously through result() under ROUTE_TAG.
        if (route == null && pickupLatLng != null && (driverSettings.showPickupDuration() || driverSettings.showPickupDistance())) {
            if (followOnBooking) {
                // A follow-on booking is routed from the current job's final stage to the next
                // pickup. A normal offer is routed from the last known location to the pickup.
                directionSubject
                        .route(ROUTE_TAG, UtilMethods.toLatLng(JobController.getFinalStage()), null, pickupLatLng)
            } else {
                directionSubject
                        .route(ROUTE_TAG, UtilMethods.toLatLng(LocationController.prevLocation), listOf(UtilMethods.toLatLng(LocationController.location)), pickupLatLng)
            }
        }

        // Each buildInfo call runs regardless of earlier results, because it is on the left of the
        // ||, so every label gets its own visibility posted.
        var labelBarVisible = buildInfo(pickupTart, setTimeText, setTimeColour, setTimeVisible)
        labelBarVisible = buildInfo(passengerCount, setPassengerText, setPassengerColour, setPassengerVisible) || labelBarVisible
        labelBarVisible = buildInfo(luggage, setLuggageText, setLuggageColour, setLuggageVisible) || labelBarVisible
        labelBarVisible = isCash || isPrepay || isAccount || labelBarVisible

        // The bar stays visible when ETA settings are on, even before any route or label is
        // available.
        val setLabelBarVisible = driverSettings.showPickupDuration() || driverSettings.showPickupDistance() || labelBarVisible
        this.setLabelBarVisible.postValue(setLabelBarVisible)

        setPassengerHighRatedVisible.postValue(isPassengerHighRated)
        if (isPassengerHighRated) {
            setPassengerLabelVisible.postValue(true)
            setPassengerIconVisible.postValue(false)
        } else {
            setPassengerLabelVisible.postValue(passengerCount != null)
            setPassengerIconVisible.postValue(passengerCount != null)
        }

        // Compared by identity against the None instance, which hides the payment-type label.
        if (paymentType === JobController.PaymentType.None) {
            setTypeLabelVisible.postValue(false)
        } else {
            // A payment type with no icon ends the method early, leaving the type label as last
            // posted.
            val icon: FontAwesome.Icon = paymentType.icon ?: return

            val iconicsDrawable = IconicsDrawable(context, icon)
            iconicsDrawable.setTint(Color.WHITE)

            setTypeLabelIcon.postValue(iconicsDrawable)
            setTypeLabelText.postValue(context.getString(paymentType.textId))
            setTypeLabelColour.postValue(ContextCompat.getColor(context, R.color.job_alert_default_text))
            setTypeLabelVisible.postValue(true)
        }
    }

    /**
     * Builds the stage rows and posts them. The card is hidden when no stage survives.
     */
    private fun setupJobStages() {
        val details: List<Stage>

        if (followOnBooking) {
            val userEnquiry: Job? = UserEnquiryController.job
            if (userEnquiry == null) {
                return
            }

            val stages = userEnquiry.getStagesNotNull()
            val stagesCount = stages.count()

            // A follow-on booking shows every stage. Each row also gets the next stage's type,
            // which picks its connector drawable.
            details = stages.mapIndexed { index, stage ->
                buildJobStage(
                        index,
                        stage,
                        stagesCount,
                        stages.getOrNull(index + 1)?.getRalvirexStageType(),
                        userEnquiry
                )
            }
        } else {
            // A normal offer keeps only the first stage when the destination is hidden, then drops
            // stages with nothing to show before accept. Letters and connectors follow the
            // filtered order.
            var stages: List<RalvirexJob.Stage> = JobController.getJobStages() ?: listOf()

            if (JobController.hideDestination()) {
                stages = stages.take(1)
            }

            stages = stages.filter { showStage(it) }

            val stageCount = stages.count()

            val detailsList = stages
                    .mapIndexed { index, stage -> buildRalvirexJobStage(index, stage, stageCount, stages.getOrNull(index + 1)?.Type) }

            details = detailsList
        }

        setDetails.postValue(details)
        setDetailsCardVisible.postValue(details.isNotEmpty())
    }

    /**
     * Builds a follow-on row. The address falls back to the zone name, and a "label: value" detail
     * text is built from the job and the stage's passenger.
     */
    private fun buildJobStage(index: Int, jobStage: JobStage, stageCount: Int, nextStageType: RalvirexJob.StageType?, userEnquiry: Job): Stage {
        var address: String? = jobStage.jobAddress.address

        val zone= jobStage.jobAddress.zone
        val pickupZone: String?
        if (address.isNullOrEmpty() && zone != null) {
            address = ZonesController.getZoneNameFromId(zone)
            pickupZone = null
        } else {
            pickupZone = zone?.let { ZonesController.getZoneNameFromId(it) }
        }

        val typeData = setupStageType(index, stageCount - 1, jobStage.getRalvirexStageType(), nextStageType, address)

        // The stage's passenger index selects from the job's passenger list. A stage without one
        // leaves every passenger detail null.
        val passenger = jobStage.passenger?.let { userEnquiry.getPassengersNotNull()[it] }
        val details = mutableListOf<Pair<String?, String?>>()
        details.add(context.getString(R.string.pickup_zone) to pickupZone)
        // Price, cost, extras, job types and flight number appear only in the first row.
        if (index == 0) {
            userEnquiry.price?.let {
                // Adds the discount back to show the undiscounted figure, with the fixed-price
                // suffix when applicable.
                val price = it + userEnquiry.getDiscountNotNull()
                details.add(context.getString(R.string.price) to (getCurrencyString(price) + if (userEnquiry.isFixedPrice()) " " + context.getString(R.string.fixed_job_type) else ""))
            }
            userEnquiry.cost?.let {
                val cost = it + userEnquiry.getDiscountNotNull()
                details.add(context.getString(R.string.cost) to (getCurrencyString(cost) + if (userEnquiry.isFixedPrice()) " " + context.getString(R.string.fixed_job_type) else ""))
            }
            details.add(context.getString(R.string.extras) to userEnquiry.extras.toString())
            details.add(context.getString(R.string.job_types) to userEnquiry.capabilities)
            details.add(context.getString(R.string.flight_number) to userEnquiry.flightNumber)
        }
        details.add(context.getString(R.string.drop_off_time) to passenger?.dropOffTime)
        details.add(context.getString(R.string.passenger_name) to passenger?.name)
        details.add(context.getString(R.string.passenger_phone_number) to passenger?.telephone)
        details.add(context.getString(R.string.driver_note) to passenger?.note)
        details.add(context.getString(R.string.account_information) to getAccountInfo(passenger))
        details.add(context.getString(R.string.job_reference) to userEnquiry.bookingID.toString())
        details.add(context.getString(R.string.your_reference) to passenger?.yourReference)
        details.add(context.getString(R.string.our_reference) to passenger?.ourReference)

        // Pairs with a null value are dropped, so only details that exist are listed, one per
        // line.
        val extraText = details
                .filter { it.second != null }
                .joinToString("\n") { "${it.first}: ${it.second}" }

        return Stage(
            typeData.stageConnectorIsVisible,
            typeData.stageNubVisibility,
            typeData.stageConnectorBackgroundResource,
            typeData.jobCharText,
            typeData.stageNubBackgroundColor,
            typeData.jobCharBackgroundResource,
            ContextCompat.getColor(context, R.color.job_alert_default_text),
            typeData.addressText,
            extraText
       )
    }

    /**
     * Builds a normal-offer row from the stage's displayable address and its visible stage items.
     * Price and cost are recomputed when the job has a discount.
     */
    private fun buildRalvirexJobStage(index: Int, stage: RalvirexJob.Stage, stageCount: Int, nextStageType: RalvirexJob.StageType?): Stage {
        val stageData = getStageAddress(stage)
        val typeData = setupStageType(index, stageCount - 1, stage.Type, nextStageType, stageData.second)

        // Removes the zone tags that were not used as the address from the exclusion set. In the
        // first row, a zone used as the address is hidden from the details while an unused zone
        // stays listed.
        val doNotShowTags = doNotShowTags.filterNot(stageData.first::contains)

        // Items not flagged to show before accept are always dropped. Later rows keep every
        // visible item, including the tags excluded from the first row.
        val extraText = JobController.getStageItemList(stage, true)
            .filter {
                when {
                    !it.isShowBeforeAccept -> false
                    // Hide these tags in the details of the first stage
                    index == 0 -> !doNotShowTags.map{ it.tag }.contains(it.tag)
                    else -> true
                }
            }
            .joinToString("\n") { stageData ->
                var value = stageData.value

                val dynamicPrice =
                    stageData.tag == JobController.StageTag.PRICE.tag || stageData.tag == JobController.StageTag.COST.tag
                // The item's own text is replaced by the job's price or cost. The discount is
                // added back only when the driver pays it.
                if (dynamicPrice && JobController.hasDiscount()) {
                    var jobPrice =
                        if (stageData.tag == JobController.StageTag.PRICE.tag) {
                            JobController.getPrice()
                        } else {
                            JobController.getJob()?.Cost ?: 0
                        }

                    if (JobController.isDriverPaidDiscount()) {
                        jobPrice += JobController.getDiscount()
                    }

                    value = getCurrencyString(jobPrice.toLong()) + if (JobController.isFixedPrice()) " " + context.getString(R.string.fixed_job_type) else ""
                }

                val name = context.getString(stageData.name)

                // Items whose label resource resolves to an empty string show only their value.
                if (name.isNotEmpty()) {
                  "$name: $value"
                } else {
                    value
                }
            }

        return Stage(
            typeData.stageConnectorIsVisible,
            typeData.stageNubVisibility,
            typeData.stageConnectorBackgroundResource,
            typeData.jobCharText,
            typeData.stageNubBackgroundColor,
            typeData.jobCharBackgroundResource,
            ContextCompat.getColor(context, R.color.job_alert_default_text),
            typeData.addressText,
            extraText
        )
    }

    /**
     * Works out a row's letter, nub, connector drawable and display address. lastIndex is the last
     * row's index, so the last row gets no connector and the first row gets no nub.
     */
    private fun setupStageType(index: Int, lastIndex: Int, stageType: RalvirexJob.StageType?, nextStageType: RalvirexJob.StageType?, stageAddress: String?): StageTypeData {
        val showConnector = index < lastIndex
        val showNub = index > 0

        // 65 is 'A' in ASCII, so index 0 gives "A" and index 2 gives "C". From index 26 on a
        // prefix letter is added: 26 gives "AA" and 27 gives "AB".
        val jobChar = (if (index >= 26) (index / 26 - 1 + 65).toChar().toString() else "") + (index % 26 + 65).toChar()

        // Pickups and vias use the A styling. Every other type, including destination and null,
        // uses B.
        val currStageIsDeparture: Boolean =
            (stageType == RalvirexJob.StageType.PICKUP || stageType == RalvirexJob.StageType.VIA)
        val nextStageIsDeparture: Boolean =
            (nextStageType == RalvirexJob.StageType.PICKUP || nextStageType == RalvirexJob.StageType.VIA);

        val connectorBackground: Int?
        val nubColor: Int
        val charBackground: Int

        // The connector links this stage's style to the next one's. For example, a pickup followed
        // by a destination gets job_connector_a_b, and a destination followed by a via gets
        // job_connector_b_a.
        when {
            currStageIsDeparture -> {
                connectorBackground = if (index < lastIndex) {
                    if (nextStageIsDeparture) {
                        R.drawable.job_connector_a_a
                    } else {
                        R.drawable.job_connector_a_b
                    }
                } else {
                    null
                }
                nubColor = ContextCompat.getColor(context, R.color.job_a_color)
                charBackground = R.drawable.job_a
            }
            else -> {
                connectorBackground = if (index < lastIndex) {
                    if (nextStageIsDeparture) {
                        R.drawable.job_connector_b_a
                    } else {
                        R.drawable.job_connector_b_b
                    }
                } else {
                    null
                }
                nubColor = ContextCompat.getColor(context, R.color.job_b_color)
                charBackground = R.drawable.job_b
            }
        }

        val type = when (stageType) {
            RalvirexJob.StageType.PICKUP -> context.getString(R.string.pickup)
            RalvirexJob.StageType.VIA -> context.getString(R.string.via)
            RalvirexJob.StageType.DESTINATION -> context.getString(R.string.destination)
            else -> ""
        }

        // A blank address falls back to the stage-type label, or an empty string for an unknown
        // type.
        val address = if (stageAddress.isNullOrBlank()) type else stageAddress

        return StageTypeData(
            address,
            showConnector,
            connectorBackground,
            nubColor,
            charBackground,
            showNub,
            jobChar
        )
    }

    /**
     * Fills the incentive and surge blocks. Follow-on values come from the job's NotNull getters,
     * and normal-offer values from the job's incentive, which counts as zero when absent.
     */
    private fun setupIncentive() {
        val surgeExists: Boolean
        val surgePercentage: Int
        val estimatedPrice: Long
        val incentiveExists: Boolean
        val incentiveAmount: Long
        val incentiveTotal: Int
        val incentiveProgress: Int

        if (followOnBooking) {
            val userEnquiry: Job? = UserEnquiryController.job
            if (userEnquiry == null) {
                return
            }

            surgeExists = userEnquiry.getSurgePercentageNotNull() > 0
            surgePercentage = userEnquiry.getSurgePercentageNotNull()
            estimatedPrice = userEnquiry.getEarning()

            incentiveExists = userEnquiry.getIncentiveAmountNotNull() > 0
            incentiveAmount = userEnquiry.getIncentiveAmountNotNull().toLong()
            incentiveTotal = userEnquiry.getIncentiveTotalNotNull()
            incentiveProgress = userEnquiry.getIncentiveProgressNotNull()
        } else {
            val aJob: RalvirexJob? = JobController.getJob()
            if (aJob == null) {
                return
            }

            surgePercentage = aJob.surgePercentage
            // For a normal offer, any non-zero surge percentage counts as a surge; the follow-on
            // path requires it to be above zero.
            surgeExists = surgePercentage != 0
            estimatedPrice = aJob.Cost.toLong()

            incentiveExists = aJob.incentive != null
            incentiveAmount = if (aJob.incentive != null) aJob.incentive.amount.toLong() else 0
            incentiveTotal = if (aJob.incentive != null) aJob.incentive.total.toInt() else 0
            incentiveProgress = if (aJob.incentive != null) aJob.incentive.progress.toInt() else 0
        }

        setIncentiveHolderVisible.postValue(incentiveExists)
        if (incentiveExists) {
            // A total of one or less hides the count, so a single-job incentive shows only the
            // amount.
            val isUnitCountHidden = incentiveTotal <= 1

            // The completion text shows the incentive plus the estimated earning. For example, an
            // amount of 500 with an estimate of 2000 shows 2500, formatted by getCurrencyString.
            val incentiveTotalEstimated = incentiveAmount + estimatedPrice

            setIncentiveAmountText.postValue(getCurrencyString(incentiveAmount))

            setIncentiveCountVisible.postValue(!isUnitCountHidden)

            var sum = context.getString(R.string.incentive_job_offer_complete,
                    getCurrencyString(incentiveTotalEstimated))

            if (!isUnitCountHidden) {
                val string = SpannableString("$incentiveProgress/$incentiveTotal")
                // Only the progress number is bold. For example, progress 1 of total 3 gives "1/3"
                // with "1" in bold.
                string.setSpan(StyleSpan(Typeface.BOLD), 0, incentiveProgress.toString().length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                setIncentiveCountText.postValue(string)

                // While incomplete, the text switches to how many jobs remain and the incentive
                // amount. For example, 1 of 3 passes 2 remaining.
                if (incentiveProgress != incentiveTotal) {
                    setIncentiveInnerBgColour.postValue(ContextCompat.getDrawable(context, R.drawable.bg_incentive_progress))
                    sum = context.getString(R.string.incentive_job_offer_progress,
                            incentiveTotal - incentiveProgress,
                            getCurrencyString(incentiveAmount))
                }
            }

            val string = SpannableString(sum)
            // Bolds from the first currency symbol to the end. If the symbol is missing from the
            // text, nothing is bolded.
            val currencySymbolIndex = sum.indexOf(LocaleConfig.currencySymbol)
            if (currencySymbolIndex >= 0) {
                string.setSpan(StyleSpan(Typeface.BOLD), currencySymbolIndex, sum.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            setIncentiveCompleteText.postValue(string)
        }

        setSurgePriceHolderVisible.postValue(surgeExists)
        if (surgeExists) {
            // The plus sign between the blocks shows only when both an incentive and a surge are
            // present.
            setIncentivePlusVisible.postValue(incentiveExists)

            // Divides the surged price by the surge factor. For example, 2000 at 100% gives 2000 /
            // 2.0 = 1000, and the result is truncated toward zero by toLong.
            val surgePriceBase = (estimatedPrice / (1 + surgePercentage * 0.01)).toLong()
            setOldPriceText.postValue(getCurrencyString(surgePriceBase))

            setPriceText.postValue(getCurrencyString(estimatedPrice))

            setOldPricePaintFlags.postValue(STRIKE_THRU_TEXT_FLAG)
        } else {
            setIncentivePlusVisible.postValue(false)
        }
    }

    /**
     * Prepares the pre-accept announcement of the first visible pickup and schedules it after a
     * delay. Nothing happens when speech is turned off or unavailable.
     */
    private fun setupTextToSpeech() {
        if (!SettingsController.ttsEnabled || mainActivity.textToSpeech == null) {
            return
        }

        val stagesList: List<String?>

        if (followOnBooking) {
            val userEnquiry: Job? = UserEnquiryController.job
            if (userEnquiry == null) {
                return
            }

            // Keeps pickups that have an address or a zone, and speaks the zone name when the
            // address is empty. The !! holds because the filter already required a zone in that
            // case.
            stagesList = userEnquiry
                .getStagesNotNull()
                .filter {
                    (it.stageType == JobStage.StageType.PICKUP
                            && (!it.jobAddress.address.isNullOrEmpty() || it.jobAddress.zone != null))
                }
                .map {
                    return@map it.jobAddress.address.takeUnless { address -> address.isNullOrEmpty() }
                        ?: ZonesController.getZoneNameFromId(it.jobAddress.zone!!)
                }
        } else {
            // Uses the same hide-destination and showStage filtering as setupJobStages, so only a
            // pickup visible in the list can be announced.
            var stages: List<RalvirexJob.Stage> = JobController.getJobStages() ?: listOf()

            if (JobController.hideDestination()) {
                stages = stages.take(1)
            }

            stagesList = stages
                    .filter { (it.Type == RalvirexJob.StageType.PICKUP && showStage(it)) }
                    .map { getStageAddress(it).second }
        }

        // Cleared first so that, when no pickup qualifies, a delayed call finds nothing to say.
        speech = null

        val booked: String? = stagesList.firstOrNull()
        if (booked != null) {
            speech = "${context.getString(R.string.job_offer_at)} ${booked.lowercase()}"

            // Cancelling before scheduling means repeated rebuilds leave only one pending
            // announcement, due 1500 ms after the latest one.
            speechTimer?.cancel()
            speechTimer = Timer.schedule(1500L) { playTextToSpeech() }
        }
    }

    /**
     * Speaks the prepared text at the end of the delay. It stops if the text was cleared or
     * TextToSpeech is no longer available.
     */
    private fun playTextToSpeech() {
        if (speech == null) {
            return
        }

        val textToSpeech: TextToSpeech = mainActivity.textToSpeech ?: return

        // Installs a listener that ignores every event, replacing any listener set earlier on the
        // shared instance.
        textToSpeech.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {}

            override fun onDone(utteranceId: String?) {}

            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) {}
        })
        textToSpeech.speak(speech, TextToSpeech.QUEUE_FLUSH, null, "jobOfferPickup")
    }

    /**
     * Posts a label's text, default colour and visibility when info is non-null, and only hides it
     * otherwise. Returns whether the label is shown, so callers can decide on the label bar.
     */
    private fun buildInfo(info: String?, infoLabelText: MutableLiveData<String>, infoLabelColour: MutableLiveData<Int>, infoLabel: MutableLiveData<Boolean>): Boolean {
        if (info != null) {
            infoLabelText.postValue(info)
            infoLabelColour.postValue(ContextCompat.getColor(context, R.color.job_alert_default_text))
            infoLabel.postValue(true)
            return true
        } else {
            infoLabel.postValue(false)
            return false
        }
    }

    /**
     * Tags kept out of the first row's details because they already show elsewhere on the screen.
     * buildRalvirexJobStage drops the zone tags from this set when they were not used as the
     * address.
     */
    private val doNotShowTags: Set<JobController.StageTag> = setOf(
            JobController.StageTag.EXPECTED_PICKUP_TIME,
            JobController.StageTag.LUGGAGE,
            JobController.StageTag.NUMBER_OF_PASSENGERS,
            JobController.StageTag.IS_CASH_JOB,
            JobController.StageTag.IS_CARD_JOB,
            JobController.StageTag.IS_CUSTOMER_ACCOUNT_JOB,
            JobController.StageTag.BOOKED_FOR_COMPANY,
            JobController.StageTag.PASSENGER_RELIABILITY_RATING,
            JobController.StageTag.POSTCODE_AND_ZONE,
            JobController.StageTag.PICKUP_ZONE,
        )

    /**
     * Decides whether a normal-offer stage has anything visible before accept. The checks run in
     * the same order as getStageAddress, and the final fallback is any data item flagged to show
     * before accept.
     */
    private fun showStage(stage: RalvirexJob.Stage): Boolean {
        val postcodeAndZone =
            JobController.getStageItem(stage, JobController.StageTag.POSTCODE_AND_ZONE)
        val pickupZone = JobController.getStageItem(stage, JobController.StageTag.PICKUP_ZONE)

        return when {

            stage.ShowAddressBeforeAccept && !stage.Address.isNullOrEmpty() -> true

            postcodeAndZone?.isShowBeforeAccept == true && !postcodeAndZone.value.isNullOrEmpty() -> true

            pickupZone?.isShowBeforeAccept == true
                    && stage.Type == RalvirexJob.StageType.PICKUP
                    && !pickupZone.value.isNullOrEmpty() -> true

            else -> stage.Data.any { it.ShowBeforeAccept }
        }
    }


    /**
     * Chooses the text shown as the stage address and returns it with the zone tags not used for
     * it. The order is the full address if allowed, then postcode and zone, then for pickups the
     * pickup zone.
     */
    private fun getStageAddress(stage: RalvirexJob.Stage): kotlin.Pair<Set<JobController.StageTag>, String?> {
        val hiddenTags = mutableSetOf(
            JobController.StageTag.POSTCODE_AND_ZONE,
            JobController.StageTag.PICKUP_ZONE
        )

        val postcodeAndZone =
            JobController.getStageItem(stage, JobController.StageTag.POSTCODE_AND_ZONE)
        val pickupZone = JobController.getStageItem(stage, JobController.StageTag.PICKUP_ZONE)

        return when {
            stage.ShowAddressBeforeAccept && !stage.Address.isNullOrEmpty() -> {
                hiddenTags to stage.Address
            }

            postcodeAndZone?.isShowBeforeAccept == true
                    && !postcodeAndZone.value.isNullOrEmpty() -> {
                hiddenTags.remove(JobController.StageTag.POSTCODE_AND_ZONE)
                hiddenTags to postcodeAndZone.value
            }

            // A visible but empty pickup zone still ends the search with a null address, so the
            // else branch is never reached for that pickup.
            pickupZone?.isShowBeforeAccept == true
                    && stage.Type == RalvirexJob.StageType.PICKUP -> {
                if (pickupZone.value.isNullOrEmpty()) {
                    hiddenTags to null
                } else {
                    hiddenTags.remove(JobController.StageTag.PICKUP_ZONE)
                    hiddenTags to pickupZone.value
                }
            }

            else -> hiddenTags to null
        }
    }

    /**
     * Joins the account code and account name with a comma when both exist, returns whichever one
     * exists otherwise, and returns null when neither exists or there is no passenger.
     */
    private fun getAccountInfo(passenger: Passenger?): String? {
        if (passenger == null) {
            return null
        }

        return if (!passenger.accountCode.isNullOrEmpty() && !passenger.account.isNullOrEmpty()) {
            "${passenger.accountCode}, ${passenger.account}"
        } else if (!passenger.accountCode.isNullOrEmpty()) {
            passenger.accountCode
        } else if (!passenger.account.isNullOrEmpty()) {
            passenger.account
        } else {
            null
        }
    }

    /**
     * All amounts are formatted by DataStore, including the incentive and surge figures.
     */
    private fun getCurrencyString(value: Long): String = DataStore.getCurrencyString(value)

    /**
     * Must be called before the lifecycle callbacks, since the context getter throws without it.
     */
    fun setContextProvider(contextProvider: ContextProvider) {
        this.contextProvider = contextProvider
    }
}
