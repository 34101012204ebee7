/*
 * Shows the details of one offered job and lets the driver close or swipe-reject it, with
 * FobDetailsViewModel deciding what each view displays. onCreateView gets the view model, hands it
 * this fragment as its ContextProvider and adds it as a lifecycle observer. It then binds the
 * views and subscribes to the view model's LiveData, and every observer copies one emitted value
 * into the text, colour, visibility or background of one or two views. A one-shot layout listener
 * runs fixHeight to place the details card and the incentives block vertically inside
 * cardAndSurgeHolder. Stage rows are inflated afresh each time setDetails emits.
 */
package com.ralvirex.driverapp.fragment.fob

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.fragment.BaseFragment
import com.ralvirex.driverapp.interfaces.ContextProvider
import com.ralvirex.driverapp.interfaces.OnBackPressedListener
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.view.layout.CountdownBtnLayout
import com.ralvirex.driverapp.view.layout.frame.SwipeToRejectLayout
import com.ralvirex.driverapp.viewmodel.fob.FobDetailsViewModel
import com.mikepenz.iconics.view.IconicsImageView
import kotlin.math.abs

/**
 * Overrides getRootView and log, and routes back presses to the view model, which also gets this
 * fragment as its ContextProvider until onDestroy.
 */
class FobDetailsFragment : BaseFragment(), OnBackPressedListener, ContextProvider {

    private lateinit var viewModel: FobDetailsViewModel
    private lateinit var rootView: View
    /**
     * Kept from onCreateView so buildStages can inflate stage rows later.
     */
    private lateinit var inflater: LayoutInflater

    private lateinit var meterPaddingLayout: View
    private lateinit var swipeToReject: SwipeToRejectLayout
    private lateinit var iInfo: TextView
    private lateinit var iInfoSub: TextView
    private lateinit var penaltyTime: TextView
    private lateinit var iDetailsCard: CardView
    private lateinit var stagesLayout: LinearLayout
    /**
     * The block bound to R.id.incentives; fixHeight moves it to sit just below the details card.
     */
    private lateinit var holder: View
    private lateinit var labelBar: View

    private lateinit var timeLabel: View
    private lateinit var passengerLabel: View
    private lateinit var luggageLabel: View
    private lateinit var typeLabel: View
    private lateinit var typeLabelIcon: IconicsImageView
    private lateinit var etaLabel: View
    private lateinit var timeLabelIcon: View
    private lateinit var timeLabelText: TextView
    private lateinit var passengerLabelText: TextView
    private lateinit var luggageLabelText: TextView
    private lateinit var typeLabelText: TextView
    private lateinit var etaLabelText: TextView
    private lateinit var highlyRatedPassenger: View
    private lateinit var passengerIcon: View


    private lateinit var incentiveHolder: View
    private lateinit var incentiveCount: TextView
    private lateinit var dividerIncentive: View
    private lateinit var incentiveInnerBg: LinearLayout
    private lateinit var incentiveAmount: TextView
    private lateinit var incentiveCompleteText: TextView
    private lateinit var incentivePlus: View

    private lateinit var surgePriceHolder: View
    private lateinit var oldPrice: TextView
    private lateinit var price: TextView
    private lateinit var loading: ProgressBar

    private lateinit var cardAndSurgeHolder: View
    /**
     * Held in a field so the listener can unregister itself after its first call.
     */
    private lateinit var onLayoutChangeListener: View.OnLayoutChangeListener

    private lateinit var timerBtn: CountdownBtnLayout

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {

        super.onCreateView(inflater, container, savedInstanceState)

        rootView = inflater.inflate(R.layout.fragment_fob_details, container, false)

        // The view model must exist before setupViews and setupObservers run, because both hand it
        // to listeners or read its LiveData.
        viewModel = ViewModelProvider(this).get(FobDetailsViewModel::class.java)

        viewModel.setContextProvider(this)

        this.inflater = inflater

        // Observes the fragment's lifecycle, not the view lifecycle, so the view model keeps
        // getting events across view recreation.
        lifecycle.addObserver(viewModel)

        setupViews()
        setupObservers()

        return rootView
    }

    private fun setupViews() {

        // The inflated view is not attached yet, so rootView.rootView resolves to the inflated
        // view itself and these lookups search only this layout.
        meterPaddingLayout = rootView.rootView.findViewById(R.id.meter_padding_layout)
        timerBtn = rootView.rootView.findViewById(R.id.fob_eligible_close)

        // A tap and the countdown running out both close the offer; the countdown path passes a
        // nullable activity, while the click path uses requireActivity, which throws if the
        // fragment is detached.
        timerBtn.setOnCountdownFinished { viewModel.onCloseClicked(activity) }
        timerBtn.setOnClickListener { viewModel.onCloseClicked(requireActivity()) }

        swipeToReject = rootView.rootView.findViewById(R.id.fob_eligible_swipe)
        swipeToReject.setMessage(R.string.fob_details_swipe_message)
        // Registered here at view creation as well; onResume adds it again, and onPause and
        // onDestroyView remove it.
        swipeToReject.addSwipedListener(viewModel)

        iInfo = rootView.findViewById(R.id.tvJobOfferInfo)
        iInfoSub = rootView.findViewById(R.id.tvJobOfferInfoSub)
        penaltyTime = rootView.findViewById(R.id.penalty_time)
        iDetailsCard = rootView.findViewById(R.id.cvOfferJob)
        stagesLayout = rootView.findViewById(R.id.job_stages)
        labelBar = rootView.findViewById(R.id.label_bar)


        timeLabel = rootView.findViewById(R.id.time_label)
        passengerLabel = rootView.findViewById(R.id.passenger_label)
        luggageLabel = rootView.findViewById(R.id.luggage_label)
        typeLabel = rootView.findViewById(R.id.type_label)
        typeLabelIcon = rootView.findViewById(R.id.type_label_icon)
        etaLabel = rootView.findViewById(R.id.eta_label)

        timeLabelIcon = rootView.findViewById(R.id.time_label_icon)
        timeLabelText = rootView.findViewById(R.id.time_label_text)
        passengerLabelText = rootView.findViewById(R.id.passenger_label_text)
        luggageLabelText = rootView.findViewById(R.id.luggage_label_text)
        typeLabelText = rootView.findViewById(R.id.type_label_text)
        etaLabelText = rootView.findViewById(R.id.eta_label_text)
        highlyRatedPassenger = rootView.findViewById(R.id.passenger_good_label_icon)
        passengerIcon = rootView.findViewById(R.id.passenger_label_icon)

        // Incentive views
        incentiveHolder = rootView.findViewById(R.id.incentive_holder)
        incentiveCount = rootView.findViewById(R.id.incentive_count)
        dividerIncentive = rootView.findViewById(R.id.divider_incentive)
        incentiveInnerBg = rootView.findViewById(R.id.incentive_inner_bg)
        incentiveAmount = rootView.findViewById(R.id.incentive_amount)
        incentiveCompleteText = rootView.findViewById(R.id.incentive_text)
        holder = rootView.findViewById(R.id.incentives)
        incentivePlus = rootView.findViewById(R.id.incentive_plus)

        surgePriceHolder = rootView.findViewById(R.id.surge_price_holder)
        oldPrice = rootView.findViewById(R.id.old_price)
        price = rootView.findViewById(R.id.surge_price)

        loading = rootView.findViewById(R.id.details_loading)

        cardAndSurgeHolder = rootView.findViewById(R.id.card_and_surge_holder)

        // Heights are only known after layout, so fixHeight runs on the first layout change of
        // cardAndSurgeHolder. The listener then removes itself, so a later relayout, including one
        // caused by fixHeight resizing the card, does not run it again.
        onLayoutChangeListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->

            fixHeight()

            cardAndSurgeHolder.removeOnLayoutChangeListener(onLayoutChangeListener)
        }

        cardAndSurgeHolder.addOnLayoutChangeListener(onLayoutChangeListener)
    }

    override fun onStart() {
        super.onStart()

        // Tints the status bar while the fragment is started; onStop sets it back to transparent.
        requireActivity().window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.fob_eligible_background)
    }

    override fun onResume() {
        super.onResume()

        swipeToReject.addSwipedListener(viewModel)
    }

    override fun onPause() {
        super.onPause()

        // Stops swipe callbacks reaching the view model while the fragment is not in the
        // foreground.
        swipeToReject.removeSwipedListener(viewModel)
    }

    override fun onStop() {
        super.onStop()

        requireActivity().window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.transparent)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        swipeToReject.removeSwipedListener(viewModel)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Drops the view model's reference to this fragment, since the view model can outlive it.
        viewModel.setContextProvider(null)
    }

    override fun getRootView(): View = rootView

    /**
     * Passes isVisible so the view model can tell a hidden fragment from a shown one; the returned
     * flag tells the caller whether the press was handled.
     */
    override fun onBackPressed(): Boolean = viewModel.onBackClicked(requireActivity(), isVisible)

    override fun log(msg: String) {

        MainApplication.log(msg)
    }

    private fun setupObservers() {

        // Feeds each emitted value straight back into the view model.
        viewModel.hasRemovedJob.observe(viewLifecycleOwner, Observer { viewModel.onJobRemoved(it) })

        viewModel.topPadding.observe(viewLifecycleOwner, Observer {

            // Only the top padding is set; the other three sides are forced to zero.
            meterPaddingLayout.setPadding(0, it, 0, 0)
        })

        viewModel.startTimer.observe(viewLifecycleOwner, Observer {

            // The emitted value is ignored; any emission starts the countdown.
            timerBtn.startTimer()
        })

        viewModel.setDetailsCardVisible.observe(viewLifecycleOwner, Observer {

            iDetailsCard.visibility = if (it) View.VISIBLE else View.GONE
        })

        viewModel.setDetailsCardColour.observe(viewLifecycleOwner, Observer {

            iDetailsCard.setCardBackgroundColor(it)
        })

        viewModel.setSubInfoVisible.observe(viewLifecycleOwner, Observer {

            iInfoSub.visibility = if (it) View.VISIBLE else View.GONE
        })

        viewModel.setSubInfoText.observe(viewLifecycleOwner, Observer {

            iInfoSub.text = it
        })

        viewModel.setInfoText.observe(viewLifecycleOwner, Observer {

            iInfo.text = it
        })

        viewModel.setInfoColour.observe(viewLifecycleOwner, Observer {

            iInfo.setTextColor(it)
        })

        viewModel.setPenaltyTimeVisible.observe(viewLifecycleOwner, Observer {

            penaltyTime.visibility = if (it) View.VISIBLE else View.GONE
        })

        viewModel.setPenaltyTimeText.observe(viewLifecycleOwner, Observer {

            penaltyTime.text = it
        })

        viewModel.setEtaLabelVisible.observe(viewLifecycleOwner, Observer {

            etaLabel.visibility = if (it) View.VISIBLE else View.GONE
        })

        viewModel.setEtaLabelText.observe(viewLifecycleOwner, Observer {

            etaLabelText.text = it
        })

        viewModel.setEtaLabelColour.observe(viewLifecycleOwner, Observer {

            etaLabelText.setTextColor(it)
        })

        viewModel.setLabelBarVisible.observe(viewLifecycleOwner, Observer {

            labelBar.visibility = if (it) View.VISIBLE else View.GONE
        })

        viewModel.setPassengerIconVisible.observe(viewLifecycleOwner, Observer {

            // One flag drives both the passenger icon and its text.
            passengerIcon.visibility = if (it) View.VISIBLE else View.GONE
            passengerLabelText.visibility = if (it) View.VISIBLE else View.GONE
        })

        viewModel.setPassengerHighRatedVisible.observe(viewLifecycleOwner, Observer {

            highlyRatedPassenger.visibility = if (it) View.VISIBLE else View.GONE
        })

        viewModel.setPassengerLabelVisible.observe(viewLifecycleOwner, Observer {

            // passengerLabel is also driven by setPassengerVisible below, so whichever emits last
            // decides its visibility.
            passengerLabel.visibility = if (it) View.VISIBLE else View.GONE
        })

        viewModel.setTypeLabelIcon.observe(viewLifecycleOwner, Observer {

            typeLabelIcon.icon = it
        })

        viewModel.setTypeLabelText.observe(viewLifecycleOwner, Observer {

            typeLabelText.text = it
        })

        viewModel.setTypeLabelColour.observe(viewLifecycleOwner, Observer {

            typeLabelText.setTextColor(it)
        })

        viewModel.setTypeLabelVisible.observe(viewLifecycleOwner, Observer {

            typeLabel.visibility = if (it) View.VISIBLE else View.GONE
        })

        viewModel.setTimeText.observe(viewLifecycleOwner, Observer {

            timeLabelText.text = it
        })

        viewModel.setTimeColour.observe(viewLifecycleOwner, Observer {

            timeLabelText.setTextColor(it)
        })

        viewModel.setTimeVisible.observe(viewLifecycleOwner, Observer {

            timeLabel.visibility = if (it) View.VISIBLE else View.GONE
        })

        viewModel.setPassengerText.observe(viewLifecycleOwner, Observer {

            passengerLabelText.text = it
        })

        viewModel.setPassengerColour.observe(viewLifecycleOwner, Observer {

            passengerLabelText.setTextColor(it)
        })

        viewModel.setPassengerVisible.observe(viewLifecycleOwner, Observer {

            passengerLabel.visibility = if (it) View.VISIBLE else View.GONE
        })

        viewModel.setLuggageText.observe(viewLifecycleOwner, Observer {

            luggageLabelText.text = it
        })

        viewModel.setLuggageColour.observe(viewLifecycleOwner, Observer {

            luggageLabelText.setTextColor(it)
        })

        viewModel.setLuggageVisible.observe(viewLifecycleOwner, Observer {

            luggageLabel.visibility = if (it) View.VISIBLE else View.GONE
        })

        viewModel.setIncentiveHolderVisible.observe(viewLifecycleOwner, Observer {

            // Showing or hiding the incentive holder also shows or hides the completion text.
            incentiveHolder.visibility = if (it) View.VISIBLE else View.GONE
            incentiveCompleteText.visibility = if (it) View.VISIBLE else View.GONE
        })

        viewModel.setIncentiveAmountText.observe(viewLifecycleOwner, Observer {

            incentiveAmount.text = it
        })

        viewModel.setIncentiveCountVisible.observe(viewLifecycleOwner, Observer {

            // The count and its divider are always shown or hidden together.
            incentiveCount.visibility = if (it) View.VISIBLE else View.GONE
            dividerIncentive.visibility = if (it) View.VISIBLE else View.GONE
        })

        viewModel.setIncentiveCountText.observe(viewLifecycleOwner, Observer {

            incentiveCount.text = it
        })

        viewModel.setIncentiveCompleteText.observe(viewLifecycleOwner, Observer {

            incentiveCompleteText.text = it
        })

        viewModel.setIncentiveInnerBgColour.observe(viewLifecycleOwner, Observer {

            // The emitted value is applied as the whole background, not as a colour.
            incentiveInnerBg.background = it
        })

        viewModel.setIncentivePlusVisible.observe(viewLifecycleOwner, Observer {

            incentivePlus.visibility = if (it) View.VISIBLE else View.GONE
        })

        viewModel.setSurgePriceHolderVisible.observe(viewLifecycleOwner, Observer {

            surgePriceHolder.visibility = if (it) View.VISIBLE else View.GONE
        })

        viewModel.setOldPriceText.observe(viewLifecycleOwner, Observer {

            oldPrice.text = it
        })

        viewModel.setPriceText.observe(viewLifecycleOwner, Observer {

            price.text = it
        })

        viewModel.setOldPricePaintFlags.observe(viewLifecycleOwner, Observer {

            // Flags are ORed in, so a flag once set, such as strike-through, stays set; a later
            // emission cannot clear it.
            oldPrice.paintFlags = oldPrice.paintFlags or it
        })

        viewModel.setDetails.observe(viewLifecycleOwner, Observer {

            buildStages(it)
        })

        viewModel.showLoading.observe(viewLifecycleOwner, Observer {

            // While loading, the swipe control is locked and the spinner shows; false unlocks it
            // and hides the spinner.
            swipeToReject.setLock(it)
            loading.visibility = if (it) View.VISIBLE else View.GONE
        })
    }

    /**
     * Fits the details card and the incentives block into cardAndSurgeHolder, counting the card's
     * top and bottom margins by absolute value, or as 0 if its layout params carry no margins.
     */
    private fun fixHeight() {

        val h = holder.height

        val topCard = abs((iDetailsCard.layoutParams as? MarginLayoutParams)?.topMargin ?: 0)

        var bottomCard = abs((iDetailsCard.layoutParams as? MarginLayoutParams)?.bottomMargin ?: 0)

        // For example, with a holder height of 1000, an incentive block h of 200, margins of 16
        // and 16, and a card of 900, the total is 1132, which exceeds 1000 and takes this branch.
        if (h + topCard + bottomCard + iDetailsCard.height > cardAndSurgeHolder.height) {

            // In the example, 1000 - (200 + 16 + 16) = 768, so the card is shrunk to 768, placed
            // at y 16, and the incentives go at 16 + 768 + 16 = 800.
            val remainingSpace = (cardAndSurgeHolder.height - (h + topCard + bottomCard))

            iDetailsCard.layoutParams = iDetailsCard.layoutParams.apply { height = remainingSpace }

            iDetailsCard.y = abs((iDetailsCard.layoutParams as? MarginLayoutParams)?.topMargin ?: 0).toFloat()

            // The new height is used here because the card's height property is not updated until
            // the next layout pass.
            holder.y = iDetailsCard.y + remainingSpace + abs((iDetailsCard.layoutParams as? MarginLayoutParams)?.bottomMargin ?: 0)

        } else {

            // Centres the pair vertically: with a card of 500, the total is 732, the slack is
            // (1000 - 732) / 2 = 134, the card's y is 150, and the incentives go at 150 + 500 + 16
            // = 666.
            val remainingSpace = (cardAndSurgeHolder.height - (h + topCard + bottomCard + iDetailsCard.height)) / 2f

            iDetailsCard.y = remainingSpace + abs((iDetailsCard.layoutParams as? MarginLayoutParams)?.topMargin ?: 0)

            holder.y = iDetailsCard.y + iDetailsCard.height + abs((iDetailsCard.layoutParams as? MarginLayoutParams)?.bottomMargin ?: 0)
        }
    }

    /**
     * Replaces the stage list with one inflated offer_stage row per stage, in list order; an empty
     * list leaves the container empty.
     */
    private fun buildStages(stages: List<FobDetailsViewModel.Stage>) {

        stagesLayout.removeAllViews()

        // 4dp converted to pixels, used as the height of an empty extras line.
        val marginSize = UtilMethods.dpToPx(4)

        for (stage in stages) {

            // With a null parent, the root's layout_* attributes are dropped, so addView gives the
            // row the LinearLayout's default layout params.
            val stageView = inflater.inflate(R.layout.offer_stage, null)

            stagesLayout.addView(stageView)

            val connector1 = stageView.findViewById<View>(R.id.job_connector_1)
            val connector2 = stageView.findViewById<View>(R.id.job_connector_2)
            val char = stageView.findViewById<TextView>(R.id.job_char)
            val text = stageView.findViewById<TextView>(R.id.stage_text)
            val extra = stageView.findViewById<TextView>(R.id.stage_extras)

            // Show or hide the second connector
            connector2.visibility =
                    if (stage.showConnector) View.VISIBLE
                    else View.GONE

            // Set the connector image resource.
            stage.stageConnectorBackgroundResource?.let { connector2.setBackgroundResource(it) }

            // The first connector takes its visibility and colour from the stage's nub fields, not
            // from showConnector.
            connector1.visibility = if (stage.stageNubVisibility) View.VISIBLE else View.GONE
            char.text = stage.jobCharText

            connector1.setBackgroundColor(stage.stageNubBackgroundColor)
            // Set the marker image resource.
            char.setBackgroundResource(stage.jobCharBackgroundResource)

            text.setTextColor(stage.textColor)
            text.text = stage.addressText
            // An empty extras line is given a fixed 4dp height so it acts as a spacer; otherwise
            // its height stays as the layout sets it.
            if (stage.extraText.isEmpty())
                extra.height = marginSize
            extra.setTextColor(stage.textColor)
            extra.text = stage.extraText
        }
    }
}
