/*
 * Drives the screen that shows one job offer held by FobController. In onCreate it reads
 * FobController.booking once. It then fills the LiveData fields the view observes: label texts,
 * colours and visibility flags, one Stage row per job stage, incentive and surge-price figures,
 * and an optional delayed spoken announcement of the first pickup. setContextProvider must be
 * called before onCreate, because every resource and colour lookup goes through the provider's
 * context. From onStart to onStop it listens to StatusController and closes the screen once the
 * driver is no longer eligible, while a swipe asks FobController to remove the job. Every update
 * uses postValue, so callers need not be on the main thread.
 */
package com.ralvirex.driverapp.viewmodel.fob

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.speech.tts.TextToSpeech
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.widget.Toast

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.ralvirex.driverapp.BaseActivity
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job
import com.ralvirex.driverapp.businesslogic.jobhistory.models.JobStage
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Passenger
import com.ralvirex.driverapp.businesslogic.jobhistory.models.PaymentType
import com.ralvirex.driverapp.businesslogic.locale.LocaleConfig
import com.ralvirex.driverapp.businesslogic.utils.scheduledPickupDate
import com.ralvirex.driverapp.controllers.FobController
import com.ralvirex.driverapp.controllers.JobController
import com.ralvirex.driverapp.controllers.StatusController
import com.ralvirex.driverapp.controllers.ZonesController
import com.ralvirex.driverapp.interfaces.ContextProvider
import com.ralvirex.driverapp.util.DataStore
import com.ralvirex.driverapp.util.KmpModelConverters.getRalvirexStageType
import com.ralvirex.driverapp.util.Timer
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.view.layout.frame.SwipeToRejectLayout
import com.ralvirex.driverapp.view.layout.listener.OnSwipeToRejectListener
import com.ralvirex.driverapp.viewmodel.NavigationViewModel
import com.ralvirex.driverservice.RalvirexJob.StageType
import com.mikepenz.iconics.IconicsDrawable

import java.text.DateFormat
import java.util.Locale
import java.util.TimerTask

/**
 * Works only once it is added as an observer to a lifecycle, because all setup starts in onCreate
 * and the status subscription follows onStart and onStop.
 */
class FobDetailsViewModel : ViewModel(), DefaultLifecycleObserver, OnSwipeToRejectListener, StatusController.Listener {
    /**
     * Copied from FobController in onCreate and used by the swipe handler to pick the booking ID;
     * while null, a swipe does nothing.
     */
    private var booking: Job? = null
    private var contextProvider: ContextProvider? = null
    /**
     * Uses the !! operator, so reading this before setContextProvider, or after the provider is
     * set to null, throws a NullPointerException.
     */
    private val context: Context get() = contextProvider!!.context
    /**
     * Holds the pending announcement so that scheduling a new one can cancel the old one first.
     */
    private var speechTimer: TimerTask? = null
    /**
     * Text for the next announcement; playTextToSpeech stays silent while it is null.
     */
    private var speech: String? = null

    /**
     * Short time style in the device's default locale, fixed when the view model is built.
     */
    private val timeFormat: DateFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault())

    /**
     * Posted once per onCreate as a bare signal; the Unit payload carries no data.
     */
    val startTimer = MutableLiveData<Unit>()
    /**
     * This getter reads FobController.loading on every access, while hasRemovedJob below is read
     * only once, at construction.
     */
    val showLoading get() = FobController.loading
    val hasRemovedJob = FobController.hasRemovedJob

    /**
     * One Stage per job stage, in the job's stage order.
     */
    val setDetails = MutableLiveData<List<Stage>>()
    val setDetailsCardVisible = MutableLiveData<Boolean>()
    val setDetailsCardColour = MutableLiveData<Int>()
    val setSubInfoVisible = MutableLiveData<Boolean>()
    val setSubInfoText = MutableLiveData<String>()
    val setInfoText = MutableLiveData<String>()
    val setInfoColour = MutableLiveData<Int>()
    val setEtaLabelVisible = MutableLiveData<Boolean>()
    val setEtaLabelText = MutableLiveData<String>()
    val setEtaLabelColour = MutableLiveData<Int>()

    val setTypeLabelVisible = MutableLiveData<Boolean>()
    val setTypeLabelText = MutableLiveData<String>()
    val setTypeLabelColour = MutableLiveData<Int>()
    val setTypeLabelIcon = MutableLiveData<IconicsDrawable>()

    val setPenaltyTimeVisible = MutableLiveData<Boolean>()
    val setPenaltyTimeText = MutableLiveData<String>()

    val setLabelBarVisible = MutableLiveData<Boolean>()
    val setPassengerIconVisible = MutableLiveData<Boolean>()
    val setPassengerHighRatedVisible = MutableLiveData<Boolean>()
    val setPassengerLabelVisible = MutableLiveData<Boolean>()
    val setTimeText = MutableLiveData<String>()
    val setTimeColour = MutableLiveData<Int>()
    val setTimeVisible = MutableLiveData<Boolean>()
    val setPassengerText = MutableLiveData<String>()
    val setPassengerColour = MutableLiveData<Int>()
    val setPassengerVisible = MutableLiveData<Boolean>()
    val setLuggageText = MutableLiveData<String>()
    val setLuggageColour = MutableLiveData<Int>()
    val setLuggageVisible = MutableLiveData<Boolean>()

    val setIncentiveHolderVisible = MutableLiveData<Boolean>()
    val setIncentiveAmountText = MutableLiveData<String>()
    val setIncentiveCountVisible = MutableLiveData<Boolean>()
    val setIncentiveCompleteText = MutableLiveData<SpannableString>()
    val setIncentiveCountText = MutableLiveData<SpannableString>()
    val setIncentiveInnerBgColour = MutableLiveData<Drawable>()
    val setIncentivePlusVisible = MutableLiveData<Boolean>()

    val setSurgePriceHolderVisible = MutableLiveData<Boolean>()
    val setOldPriceText = MutableLiveData<String>()
    /**
     * Carries the strike-through flag for the pre-surge price and is posted only when a surge
     * applies.
     */
    val setOldPricePaintFlags = MutableLiveData<Int>()
    val setPriceText = MutableLiveData<String>()

    /**
     * If FobController.booking is null, only startTimer is posted and every other field stays
     * unset. An early return inside setupJobDetailsCard ends only that method, so the later setup
     * steps still run.
     */
    override fun onCreate(owner: LifecycleOwner) {
        startTimer.postValue(Unit)
        FobController.booking?.let {
            booking = it
            setupJobDetailsCard(it)
            setDetailsCardColour.postValue(ContextCompat.getColor(context, R.color.cardview_dark_background))
            setupJobStages(it)
            setupIncentive(it)
            setupTextToSpeech(it)
        }
    }

    /**
     * Pairs with onStop, so the listener is attached only while the screen is started. The padding
     * is the meter height plus a fixed dimension; when no meter is visible, topPadding is not
     * posted and keeps any earlier value.
     */
    override fun onStart(owner: LifecycleOwner) {
        StatusController.attach(this)
        if (UtilMethods.isMeterVisible) {
            val meterHeight = UtilMethods.getMeterHeight(context)
            val padding = context.resources.getDimensionPixelSize(R.dimen.meter_top_padding)
            topPadding.postValue(meterHeight + padding)
        }
    }

    /**
     * Declared after onStart but set up at construction, so it exists before any lifecycle
     * callback runs.
     */
    val topPadding = MutableLiveData<Int>()

    override fun onStop(owner: LifecycleOwner) {
        StatusController.remove(this)
    }

    /**
     * true closes the detail fragment through MainActivity; false keeps the screen open and shows
     * a long toast with the failure text.
     */
    fun onJobRemoved(removed: Boolean) {
        if (removed) {
            (contextProvider?.context as MainActivity?)?.removeFragment(NavigationViewModel.FragmentDetail.FOB_DETAIL)
        } else {
            Toast.makeText(contextProvider?.context, context.getString(R.string.fob_remove_failed), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The layout and activity arguments are ignored. This only starts the removal through
     * FobController and does not close the screen itself.
     */
    override fun onLayoutSwiped(layout: SwipeToRejectLayout, activity: BaseActivity) {
        booking?.let {
            FobController.removeFob(it.bookingID)
        }
    }

    /**
     * Called by StatusController while this listener is attached; losing eligibility closes the
     * detail fragment through onCloseClicked.
     */
    override fun onStatusChanged() {
        if (!StatusController.isEligibleForFOB) {
            onCloseClicked(contextProvider?.context as MainActivity)
        }
    }

    /**
     * One row of the stage list. showConnector is false only for the last stage,
     * stageNubVisibility is false only for the first, and stageConnectorBackgroundResource is null
     * for the last.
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
        val extraText: String,
    )

    /**
     * Fills the label bar with time, passenger count, luggage and payment type. The time and
     * luggage labels are hidden when the job has no scheduled pickup date or no luggage value. The
     * passenger string comes from a not-null count, so its label is always posted as visible.
     */
    private fun setupJobDetailsCard(job: Job) {
        val settings = ApiConfiguration.getDriverSettings()
        val pickupDate = job.scheduledPickupDate
        val luggage = job.luggage?.toString()
        val time = pickupDate?.let { timeFormat.format(pickupDate.time) }
        val passengers = job.getPassengerCountNotNull().toString()
        val isCash = job.getPaymentType() == PaymentType.CASH
        val isPrePay = job.getPaymentType() == PaymentType.PREPAY
        val isAccount = job.getPaymentType() == PaymentType.ACCOUNT
        /**
         * A loyalty pre-pay is shown as Reward, whatever payment type the job reports.
         */
        val paymentType =
            if (job.isLoyaltyPrePay()) JobController.PaymentType.Reward else JobController.PaymentType.get(job.getPaymentType())
        val isReliable = job.isPassengerReliability()

        /**
         * The ETA label is always hidden on this screen.
         */
        setEtaLabelVisible.postValue(false)

        val timeVisible = buildInfo(time, setTimeText, setTimeColour, setTimeVisible)
        val passengersVisible = buildInfo(passengers, setPassengerText, setPassengerColour, setPassengerVisible)
        val luggageVisible = buildInfo(luggage, setLuggageText, setLuggageColour, setLuggageVisible)
        val anyLabelsVisible = settings.showPickupDuration() || settings.showPickupDistance() || timeVisible ||
                passengersVisible || luggageVisible || isCash || isPrePay || isAccount

        setLabelBarVisible.postValue(anyLabelsVisible)

        setPassengerHighRatedVisible.postValue(isReliable)

        /**
         * A reliable passenger gets the label and the high-rated badge but not the plain passenger
         * icon; otherwise the label and icon both follow the count's visibility.
         */
        if (isReliable) {
            setPassengerLabelVisible.postValue(true)
            setPassengerIconVisible.postValue(false)
        } else {
            setPassengerLabelVisible.postValue(passengersVisible)
            setPassengerIconVisible.postValue(passengersVisible)
        }

        if (paymentType == JobController.PaymentType.None) {
            setTypeLabelVisible.postValue(false)
        } else {
            // If the payment type has no icon, return ends setupJobDetailsCard, and none of the
            // type label fields are posted. The icon is tinted white.
            val icon = IconicsDrawable(context, paymentType.icon ?: return).apply { setTint(Color.WHITE) }
            setTypeLabelIcon.postValue(icon)
            setTypeLabelText.postValue(context.getString(paymentType.textId))
            setTypeLabelColour.postValue(ContextCompat.getColor(context, R.color.job_alert_default_text))
            setTypeLabelVisible.postValue(true)
        }
    }

    /**
     * Pairs each stage with the type of the stage after it, which setupStageType needs to pick the
     * connector drawable. The card is shown only when the job has at least one stage.
     */
    private fun setupJobStages(job: Job) {
        val stages = job.getStagesNotNull()
        val lastStage = stages.lastIndex

        setDetails.postValue(stages.mapIndexed { index, currentStage ->
            val nextStageType = stages.getOrNull(index + 1)?.let { it.getRalvirexStageType() }
            buildJobStage(index, currentStage, lastStage, nextStageType, job)
        }.toMutableList())

        setDetailsCardVisible.postValue(stages.isNotEmpty())
    }

    /**
     * Builds one row. An empty street address falls back to the zone name; if the street is
     * present, the zone name becomes a separate pickup-zone line. Price, cost, extras, job types
     * and flight number appear only on the first row, and any entry whose value is null is left
     * out.
     */
    private fun buildJobStage(
        index: Int,
        stage: JobStage,
        lastStageIndex: Int,
        nextStageType: StageType?,
        job: Job,
    ): Stage {
        var streetName = stage.jobAddress.address
        val zone = stage.jobAddress.zone
        var zoneName: String? = null
        // Case examples: no address with zone 5 uses zone 5's name as the address; an address with
        // zone 5 keeps the address and adds zone 5's name as the pickup zone; no zone leaves both
        // unchanged.
        if (streetName.isNullOrEmpty() && zone != null) {
            streetName = ZonesController.getZoneNameFromId(zone)
        } else if (zone != null) {
            zoneName = ZonesController.getZoneNameFromId(zone)
        }

        // The destructuring is positional and follows StageTypeData's component order, not its
        // names. Reordering that class's fields would silently swap values of the same type, such
        // as its two Booleans.
        val (addressText, stageConnectorIsVisible, stageConnectorBackgroundResource, stageNubBackgroundColor,
            jobCharBackgroundResource, stageNubVisibility, jobCharText) =
            setupStageType(index, lastStageIndex, stage.getRalvirexStageType(), nextStageType, streetName)

        // Null when the stage names no passenger, which makes every passenger-derived line below
        // null and drops it.
        val passenger = stage.passenger?.let { job.getPassengersNotNull().get(it) }

        // When zoneName is null this line is removed by the filter below.
        val all = mutableListOf<Pair<String, String?>>(context.getString(R.string.pickup_zone) to zoneName)

        if (index == 0) {
            // The discount is added back onto the shown price. For example, price 900 with
            // discount 100 shows as the currency text for 1000, followed by the fixed-price label
            // when the job is fixed price.
            job.price?.let {
                val addedDiscount = it + job.getDiscountNotNull()
                all += context.getString(R.string.price) to getCurrencyString(addedDiscount) +
                        if (job.isFixedPrice()) " ${context.getString(R.string.fixed_job_type)}" else ""
            }

            job.cost?.let {
                val addedDiscount = it + job.getDiscountNotNull()
                all += context.getString(R.string.cost) to getCurrencyString(addedDiscount) +
                        if (job.isFixedPrice()) " ${context.getString(R.string.fixed_job_type)}" else ""
            }

            // Null when the job has no extras, so the line is dropped.
            all += context.getString(R.string.extras) to job.extras?.toString()

            all += context.getString(R.string.job_types) to job.capabilities
            all += context.getString(R.string.flight_number) to job.flightNumber
        }

        all += context.getString(R.string.drop_off_time) to passenger?.dropOffTime
        all += context.getString(R.string.passenger_name) to passenger?.name
        all += context.getString(R.string.passenger_phone_number) to passenger?.telephone
        all += context.getString(R.string.driver_note) to passenger?.note
        all += context.getString(R.string.account_information) to getAccountInfo(passenger)
        // The job reference is never null, so every row ends up with at least this line.
        all += context.getString(R.string.job_reference) to job.bookingID.toString()
        all += context.getString(R.string.your_reference) to passenger?.yourReference
        all += context.getString(R.string.our_reference) to passenger?.ourReference

        // Produces one "label: value" line per non-null entry. For example, a passenger named Sam
        // on booking 123 gives "Passenger name: Sam" and "Job reference: 123", joined by a newline
        // with the labels from the string resources.
        val extra = all.filter { it.second != null }.joinToString("\n") { "${it.first}: ${it.second}" }

        return Stage(stageConnectorIsVisible, stageNubVisibility, stageConnectorBackgroundResource, jobCharText,
            stageNubBackgroundColor, jobCharBackgroundResource,
            ContextCompat.getColor(context, R.color.job_alert_default_text),
            addressText, extra)
    }

    /**
     * Pickup and via stages use the A style and every other type, null included, uses the B style.
     * Example with pickup then destination: index 0 gets the a_b connector and A colours, with its
     * nub hidden; index 1 gets no connector and B colours, with its nub shown.
     */
    private fun setupStageType(index: Int, lastStageIndex: Int, stageType: StageType?, nextStageType: StageType?,
                               stageAddress: String?): StageTypeData {
        // The connector links a stage to the next one, so the last stage has none; the nub joins
        // it to the previous one, so the first stage has none.
        val stageConnectorIsVisible = index < lastStageIndex
        val stageNubVisibility = index > 0
        // Letters follow the index: 0 is "A" and 2 is "C". From index 26 on a prefix letter is
        // added: 26 is "AA", 27 is "AB" and 52 is "BA".
        val jobCharText = (if (index >= 26) ('A' + (index / 26 - 1)).toString() else "") + ('A' + index % 26)
        val stageConnectorBackgroundResource: Int?
        val stageNubBackgroundColor: Int
        val jobCharBackgroundResource: Int
        val addressText: String
        val currentStageChar = stageType == StageType.PICKUP || stageType == StageType.VIA
        val nextStageChar = nextStageType == StageType.PICKUP || nextStageType == StageType.VIA

        // set stageConnector connector background
        if (index < lastStageIndex) {
            stageConnectorBackgroundResource = when {
                // if both stages are A
                currentStageChar && nextStageChar -> R.drawable.job_connector_a_a
                // if current stage is A and next is B
                currentStageChar -> R.drawable.job_connector_a_b
                // if current stage is B and next is A
                nextStageChar -> R.drawable.job_connector_b_a
                // if both stages are B
                else -> R.drawable.job_connector_b_b
            }
        } else {
            stageConnectorBackgroundResource = null
        }

        // set stageConnectorNub color
        if (currentStageChar) {
            stageNubBackgroundColor = ContextCompat.getColor(context, R.color.job_a_color)
            jobCharBackgroundResource = R.drawable.job_a
        } else {
            stageNubBackgroundColor = ContextCompat.getColor(context, R.color.job_b_color)
            jobCharBackgroundResource = R.drawable.job_b
        }

        // set stageAddressText
        when (stageType) {
            StageType.PICKUP -> {
                addressText = context.getString(R.string.pickup)
            }
            StageType.VIA -> {
                addressText = context.getString(R.string.via)
            }
            StageType.DESTINATION -> {
                addressText = context.getString(R.string.destination)
            }
            else -> {
                addressText = ""
            }
        }

        // A non-blank stored address takes priority over the stage-type label. An unknown type
        // with a blank address gives an empty string.
        return StageTypeData(stageAddress.takeIf { !it.isNullOrBlank() } ?: addressText, stageConnectorIsVisible,
            stageConnectorBackgroundResource, stageNubBackgroundColor, jobCharBackgroundResource, stageNubVisibility,
            jobCharText)
    }

    /**
     * Internal result of setupStageType, consumed only by the positional destructuring in
     * buildJobStage.
     */
    private data class StageTypeData(
        val addressText: String,
        val stageConnectorIsVisible: Boolean,
        @DrawableRes val stageConnectorBackgroundResource: Int?,
        @ColorInt val stageNubBackgroundColor: Int,
        @DrawableRes val jobCharBackgroundResource: Int,
        val stageNubVisibility: Boolean,
        val jobCharText: String,
    )

    /**
     * The incentive block is shown when the amount is above zero, and the surge block when the
     * percentage is above zero. Each is decided on its own. For example, progress 2 of total 5
     * gives a "2/5" count with "2" in bold, the in-progress background, and the progress message
     * built with the 3 jobs still left.
     */
    private fun setupIncentive(job: Job) {
        val incentiveAmount = job.getIncentiveAmountNotNull()
        val incentiveTotal = job.getIncentiveTotalNotNull()
        val incentiveProgress = job.getIncentiveProgressNotNull()
        val surgePercentage = job.getSurgePercentageNotNull()
        val newPrice = job.getEarning()
        val isSurgePriceEnabled = job.getSurgePercentageNotNull() > 0
        val isIncentiveEnabled = job.getIncentiveAmountNotNull() > 0

        setIncentiveHolderVisible.postValue(isIncentiveEnabled)

        if (isIncentiveEnabled) {
            setIncentiveAmountText.postValue(getCurrencyString(incentiveAmount))

            // A total of 0 or 1 means only the completion message is shown, with no count.
            val jobIsLast = incentiveTotal <= 1
            setIncentiveCountVisible.postValue(!jobIsLast)

            setIncentiveCompleteText.postValue(
                    when {
                        jobIsLast -> {
                            // The bold span runs back from the end by the length of the currency
                            // text, so it covers the amount when the resource string ends with it.
                            SpannableString(context.getString(R.string.incentive_job_offer_complete,
                                    getCurrencyString(incentiveAmount))).apply {
                                setSpan(
                                        StyleSpan(Typeface.BOLD),
                                        length.minus(getCurrencyString(incentiveAmount).length),
                                        length,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                )
                            }
                        }
                        else -> {
                            // The span covers just the progress digits; INCLUSIVE_EXCLUSIVE also
                            // lets text inserted at the start take the bold style. The count text
                            // is posted here as a side effect while the completion text is still
                            // being chosen.
                            SpannableString("$incentiveProgress/$incentiveTotal").also {
                                it.setSpan(
                                        StyleSpan(Typeface.BOLD),
                                        0,
                                        incentiveProgress.toString().length,
                                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                                )
                                setIncentiveCountText.postValue(it)
                            }

                            // When progress has reached the total, the complete message is used
                            // and the in-progress background is not posted.
                            if (incentiveProgress != incentiveTotal) {
                                setIncentiveInnerBgColour.postValue(
                                        ContextCompat.getDrawable(
                                                context,
                                                R.drawable.bg_incentive_progress
                                        )
                                )

                                SpannableString(context.getString(R.string.incentive_job_offer_progress,
                                        (incentiveTotal - incentiveProgress),
                                        getCurrencyString(incentiveAmount))).apply {
                                    // Bold runs from the first occurrence of the currency symbol
                                    // to the end of the message.
                                    setSpan(
                                            StyleSpan(Typeface.BOLD),
                                            indexOf(LocaleConfig.currencySymbol),
                                            length,
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                    )
                                }
                            } else {
                                SpannableString(context.getString(R.string.incentive_job_offer_complete,
                                        getCurrencyString(incentiveAmount))).apply {
                                    setSpan(
                                            StyleSpan(Typeface.BOLD),
                                            indexOf(LocaleConfig.currencySymbol),
                                            length,
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                    )
                                }
                            }
                        }
                    }
            )
        }

        /**
         * The plus sign between incentive and surge appears only when both are active.
         */
        setSurgePriceHolderVisible.postValue(isSurgePriceEnabled)

        if (isSurgePriceEnabled) {
            setIncentivePlusVisible.postValue(isIncentiveEnabled)
            // Recovers the pre-surge price by dividing out the surge, and toLong truncates. For
            // example, earning 2000 at 100 percent gives 2000 / 2.0 = 1000.
            setOldPriceText.postValue(getCurrencyString((newPrice / (1 + (surgePercentage * 0.01))).toLong()))
            setPriceText.postValue(getCurrencyString(newPrice))
            setOldPricePaintFlags.postValue(Paint.STRIKE_THRU_TEXT_FLAG)
        } else {
            setIncentivePlusVisible.postValue(false)
        }
    }

    /**
     * Runs only when the setting is on and the activity holds a TextToSpeech instance. It takes
     * the first pickup stage that has an address or a zone, preferring the address text. Playback
     * goes through Timer.schedule rather than happening at once.
     */
    private fun setupTextToSpeech(job: Job) {
        if (SettingsController.ttsEnabled) {
            if ((context as MainActivity).textToSpeech != null) {
                val pickupStages = job.getStagesNotNull().filter {
                    it.stageType == JobStage.StageType.PICKUP && !(it.jobAddress.address.isNullOrEmpty() && it.jobAddress.zone == null)
                }.map {
                    if (!it.jobAddress.address.isNullOrEmpty()) {
                        it.jobAddress.address!!
                    } else {
                       ZonesController.getZoneNameFromId(it.jobAddress.zone!!)
                    }
                }
                // Cleared first, so a task still pending from an earlier call finds null and stays
                // silent when this job has no usable pickup.
                speech = null
                pickupStages.firstOrNull()?.let {
                    // The place name is lowercased before it is joined to the offer phrase.
                    speech = "${context.getString(R.string.job_offer_at)} ${it.lowercase()}"
                    speechTimer?.cancel()
                    speechTimer = Timer.schedule(1500) { playTextToSpeech() }
                }
            }
        }
    }

    /**
     * Stays silent once the context provider has been cleared. QUEUE_FLUSH drops any speech still
     * queued before saying this, and the last argument is the utterance ID.
     */
    private fun playTextToSpeech() {
        if (speech != null && contextProvider != null)
            (context as MainActivity).textToSpeech?.speak(speech, TextToSpeech.QUEUE_FLUSH, null, "jobOfferPickup")
    }

    /**
     * Shows the label with its text and default colour when the value is present, and otherwise
     * hides it. Returns whether the label is visible so the caller can decide on the whole label
     * bar.
     */
    private fun buildInfo(info: String?, infoLabelText: MutableLiveData<String>, infoLabelColour: MutableLiveData<Int>, infoLabel: MutableLiveData<Boolean>): Boolean {
        return if (info != null) {
            infoLabelText.postValue(info)
            infoLabelColour.postValue(ContextCompat.getColor(context, R.color.job_alert_default_text))
            infoLabel.postValue(true)
            true
        } else {
            infoLabel.postValue(false)
            false
        }
    }

    /**
     * Empty strings count as missing. Both parts give "code, account", one part alone is returned
     * as it is, and neither part gives null, which drops the line.
     */
    private fun getAccountInfo(passenger: Passenger?): String? {
        return when {
            passenger == null -> null
            !passenger.accountCode.isNullOrEmpty() && !passenger.account.isNullOrEmpty() -> {
                "${passenger.accountCode}, ${passenger.account}"
            }
            passenger.accountCode.isNullOrEmpty().not() -> {
                passenger.accountCode
            }
            passenger.account.isNullOrEmpty().not() -> {
                passenger.account
            }
            else -> null
        }
    }

    /**
     * All money on this screen is formatted through DataStore, so amounts are in the same
     * minor-unit Long that DataStore expects.
     */
    private fun getCurrencyString(value: Long): String {
        return DataStore.getCurrencyString(value)
    }

    /**
     * When the screen is not visible it returns true and does nothing else; otherwise it closes
     * the detail fragment and returns false.
     */
    fun onBackClicked(activity: FragmentActivity, isVisible: Boolean): Boolean {
        return if (!isVisible) true
        else {
            onCloseClicked(activity)
            false
        }
    }

    /**
     * A null activity is ignored; any other activity is cast to MainActivity to remove the detail
     * fragment.
     */
    fun onCloseClicked(activity: FragmentActivity?) {
        if (activity == null) return
        (activity as MainActivity).removeFragment(NavigationViewModel.FragmentDetail.FOB_DETAIL)
    }

    /**
     * Passing null drops the reference. After that the context getter throws, and any pending
     * announcement is skipped.
     */
    fun setContextProvider(contextProvider: ContextProvider?) {
        this.contextProvider = contextProvider
    }
}
