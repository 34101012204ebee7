/*
 * Hosts a two-page pager for a zones page and an active-bid page, switched by a tab bar, above a
 * status footer that shows the driver's state, queue position, GPS and perks. Two fragment-scoped
 * view models drive it: ZoneBidHostViewModel emits the page to show, the tab visibility, the item
 * count and the active perks, while StatusBarViewModel emits a mode update that handleStatus turns
 * into colours, texts and button visibility. Taps, switch presses and pull-to-refresh go back to
 * the view models, as do footer heights, which footerChange adds up and reports through
 * onFooterLayout. onCreateView sets up view models, then views, then observers, and onDestroyView
 * clears the providers handed to the status view model.
 */
package com.ralvirex.driverapp.fragment.activeBid

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spanned
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.view.MarginLayoutParamsCompat
import androidx.core.view.ViewCompat
import androidx.core.view.children
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2

import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.adapter.ZoneBidHostAdapter
import com.ralvirex.driverapp.businesslogic.gps.models.GpsState
import com.ralvirex.driverapp.controllers.StatusController
import com.ralvirex.driverapp.fragment.BaseFragment
import com.ralvirex.driverapp.interfaces.ContextProvider
import com.ralvirex.driverapp.interfaces.LoadingProvider
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.util.RalvirexMessenger
import com.ralvirex.driverapp.util.Configuration
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.util.loadImage
import com.ralvirex.driverapp.viewmodel.StatusBarViewModel
import com.ralvirex.driverapp.viewmodel.ZoneBidHostViewModel
import com.ralvirex.driverapp.viewmodel.interfaces.RetryProvider
import com.google.android.material.tabs.TabLayout

import java.util.UUID

/**
 * Also acts as the status view model's RetryProvider, so that view model opens retry dialogs
 * through the host activity.
 */
class ZonesBidHostFragment : BaseFragment(), RetryProvider {

    /**
     * Created in setupViews and cleared only in onDestroy, not in onDestroyView.
     */
    var adapter: ZoneBidHostAdapter? = null
    /**
     * Chooses the highlight colour of the selected tab icon in the stateLiveData observer.
     */
    private var isDarkMode = false

    /**
     * Swiping is turned off, so the page changes only through the stateLiveData observer.
     */
    private lateinit var pager: ViewPager2
    /**
     * Exposed through getRootView; reading it before onCreateView has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var root: View

    private lateinit var zoneBidViewModel: ZoneBidHostViewModel
    private lateinit var statusBarViewModel: StatusBarViewModel

    private lateinit var tabManager: TabLayout
    private lateinit var startShortBreak: View
    private lateinit var startLongBreak: View
    private lateinit var startOnline: View
    private lateinit var startDestMode: View
    private lateinit var finishBreak: View
    private lateinit var finishShift: View

    private lateinit var gpsIcon: TextView
    private lateinit var mTimerIcon: TextView
    private lateinit var footerMainStatus: TextView
    private lateinit var footerMainMainText: TextView
    private lateinit var footerExtraStatus: TextView
    private lateinit var footerExtraMainText: TextView
    private lateinit var footerExtraStatusHolder: LinearLayout
    private lateinit var footerStateSwitch: SwitchCompat

    private lateinit var toggleOptionsContainer: View
    private lateinit var footerHolder: View
    private lateinit var footer: View
    private lateinit var plotIcon: View
    private lateinit var contentHolder: RelativeLayout

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var actualRefreshContainer: View

    /**
     * Guards the footer slide animations so repeated scroll events do not restart them; it flips
     * as soon as an animation starts, not when it ends.
     */
    private var layoutsVisible = true

    private lateinit var perkImage: ImageView
    private lateinit var perkCounter: TextView
    private lateinit var perkCounterHolder: View
    private lateinit var perkHolder: View
    private lateinit var perkSub: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        // Undefined night mode keeps the previous value
        when (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) {
            android.content.res.Configuration.UI_MODE_NIGHT_NO -> isDarkMode = false
            android.content.res.Configuration.UI_MODE_NIGHT_YES -> isDarkMode = true
        }

        // View models come first because setupViews can call footerChange synchronously, which
        // uses statusBarViewModel, and the click listeners capture both view models.
        setupViewModels()
        setupViews(inflater, container)

        // Observers are registered after the views exist, since every callback writes to the
        // lateinit views.
        setupZoneBidObservers()
        setupStatusBarObservers()

        setupObservers()

        return root
    }

    /**
     * The view models are scoped to the fragment and outlive its view, so the tab listener and
     * every provider are dropped here; otherwise they would keep calling into a fragment with no
     * view.
     */
    override fun onDestroyView() {
        tabManager.removeOnTabSelectedListener(tabSelectedListener)

        statusBarViewModel.setRetryProvider(null)
        statusBarViewModel.setLoadingProvider(null)
        statusBarViewModel.setContextProvider(null)

        statusBarViewModel.setDestinationModeShowProvider(null)

        super.onDestroyView()
    }

    /**
     * Both view models come from ViewModelProvider(this), so the same instances return when the
     * view is recreated, and both follow the fragment lifecycle rather than the view lifecycle.
     */
    private fun setupViewModels() {
        zoneBidViewModel = ViewModelProvider(this)[ZoneBidHostViewModel::class.java]
        statusBarViewModel = ViewModelProvider(this)[StatusBarViewModel::class.java]

        statusBarViewModel.setContextProvider(object : ContextProvider {
            // requireActivity throws if the view model asks for a context while the fragment is
            // detached.
            override fun getContext(): Context = requireActivity()
            override fun log(msg: String) = MainApplication.log(msg)
        })
        statusBarViewModel.setRetryProvider(this)

        statusBarViewModel.setDestinationModeShowProvider(object : StatusBarViewModel.DestinationModeShow {
            override fun show() {
                (activity as MainActivity).showDestinationMode()
            }
        })

        statusBarViewModel.setLoadingProvider(object : LoadingProvider {
            // The key is passed through unchanged, so each start can be matched by the stop with
            // the same key.
            override fun startLoading(key: UUID?) = baseActivity.startLoading(key)
            override fun stopLoading(key: UUID?) = baseActivity.stopLoading(key)
        })

        lifecycle.addObserver(zoneBidViewModel)
        lifecycle.addObserver(statusBarViewModel)
    }

    private fun setupViews(inflater: LayoutInflater, container: ViewGroup?) {
        // The view is not attached here; the returned root is attached by the fragment framework.
        root = inflater.inflate(R.layout.fragment_zones_bid, container, false)
        // The cast assumes the fragment is attached to a FragmentActivity; the pager adapter is
        // built from that activity.
        val context = context as FragmentActivity

        adapter = ZoneBidHostAdapter(context).apply {
            pager = root.findViewById(R.id.holder)
            pager.adapter = this
            pager.isUserInputEnabled = false
        }

        tabManager = root.findViewById(R.id.tab_manager)
        // Tab taps go to zoneBidViewModel, and its stateLiveData then moves the pager. The
        // observer selects a tab only when the position differs, which keeps this round trip from
        // repeating.
        tabManager.addOnTabSelectedListener(tabSelectedListener)

        startOnline = root.findViewById(R.id.btn_online)
        startDestMode = root.findViewById(R.id.btn_dest_mode)
        startShortBreak = root.findViewById(R.id.btn_short_break)
        startLongBreak = root.findViewById(R.id.btn_long_break)
        finishBreak = root.findViewById(R.id.btn_finish_break)
        finishShift = root.findViewById(R.id.btn_offline)

        actualRefreshContainer = root.findViewById(R.id.actual_footer_container)
        gpsIcon = root.findViewById(R.id.tvFooterBarGpsIcon)

        mTimerIcon = root.findViewById(R.id.tvFooterBarTimerIcon)
        footerMainStatus = root.findViewById(R.id.footer_priority_status)
        footerMainMainText = root.findViewById(R.id.footer_priority_main_text)
        footerExtraStatus = root.findViewById(R.id.footer_status_extra)
        footerExtraMainText = root.findViewById(R.id.footer_main_text_extra)

        footerExtraStatusHolder = root.findViewById(R.id.footer_extra_status_holder)
        toggleOptionsContainer = root.findViewById(R.id.offline_options_layout)

        footerStateSwitch = root.findViewById(R.id.footer_switch)

        // Setting isChecked from handleStatus also fires this listener, so only changes made by a
        // finger press reach onChecked.
        footerStateSwitch.setOnCheckedChangeListener { compoundButton, _ ->
            if (compoundButton.isPressed) {
                statusBarViewModel.onChecked()
            }
        }

        footerHolder = root.findViewById(R.id.footer_holder)
        footer = root.findViewById(R.id.fFooterContainer)
        plotIcon = root.findViewById(R.id.plot_icon)

        contentHolder = root.findViewById(R.id.content_holder)
        swipeRefresh = root.findViewById(R.id.swipe_refresh)
        // The spinner is switched off by the refreshingLiveData observer, not here.
        swipeRefresh.setOnRefreshListener {
            statusBarViewModel.onRefreshStatus()
        }

        // If the footer has not been measured yet, its height would read as 0. The one-shot
        // listener removes itself and reports the height after the first layout; otherwise the
        // height is reported at once. A hidden footer counts as 0 either way.
        if (!ViewCompat.isLaidOut(footer) || footer.isLayoutRequested) {
            footer.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    view.removeOnLayoutChangeListener(this)
                    footerChange(if (footer.visibility == View.VISIBLE) footer.height else 0)
                }
            })
        } else {
            footerChange(if (footer.visibility == View.VISIBLE) footer.height else 0)
        }

        perkImage = root.findViewById(R.id.perk_image)
        perkCounter = root.findViewById(R.id.number_of_active_perks)
        perkCounterHolder = root.findViewById(R.id.active_perk_number_holder)
        perkHolder = root.findViewById(R.id.perk_indicator_holder)
        perkSub = root.findViewById(R.id.perk_sub)

        setUpOnClicks()
    }

    /**
     * Each control only forwards to a view model. Which controls are visible is decided by the
     * mode handlers.
     */
    private fun setUpOnClicks() {
        plotIcon.setOnClickListener { statusBarViewModel.onPlotClicked() }

        startOnline.setOnClickListener { statusBarViewModel.startOnlineClicked() }
        startDestMode.setOnClickListener { statusBarViewModel.startDestinationModeClicked() }
        startShortBreak.setOnClickListener { statusBarViewModel.onShortBreakClicked() }
        startLongBreak.setOnClickListener { statusBarViewModel.onLongBreakClicked() }
        finishBreak.setOnClickListener { statusBarViewModel.onFinishBreakClicked() }
        finishShift.setOnClickListener { statusBarViewModel.onFinishShiftClicked() }

        perkHolder.setOnClickListener { zoneBidViewModel.onActivePerksClicked(requireActivity()) }
    }

    /**
     * Slides the footer down by its own height and fades it out over 300 ms. At the end it reports
     * 0 as the footer height. The animator starts by itself on the next frame, so no start call is
     * needed.
     */
    private fun hideStatusFooter() {
        if (layoutsVisible) {
            footerHolder.animate()
                .translationY(footerHolder.height.toFloat())
                .alpha(0f)
                .withEndAction {
                    footerChange(0)
                }
                .setDuration(300L)
                .setInterpolator(DecelerateInterpolator())
            layoutsVisible = false

            // With the tabs gone, perkHolder is anchored above footer_holder (see the tabsVisible
            // observer), so the perks are hidden together with the footer.
            if (tabManager.visibility == View.GONE) {
                togglePerks(false)
            }
        }
    }

    /**
     * The parameter shadows the footer property. It adds the tab bar height when the tabs are
     * shown, the perk strip height when perkSub is visible, and the perk indicator height only
     * when the tabs are gone. For example, footer 56 + tabs 48 + perkSub 24 reports 128; with the
     * tabs gone and a visible 40 px indicator, it reports 56 + 24 + 40 = 120.
     */
    private fun footerChange(footer: Int) {
        var tabPageOffset = if (tabManager.visibility == View.GONE) {
            0
        } else {
            tabManager.height
        }

        if (perkSub.visibility == View.VISIBLE) {
            tabPageOffset += perkSub.height
        }

        if (tabManager.visibility == View.GONE) {
            if (perkHolder.visibility == View.VISIBLE) {
                tabPageOffset += perkHolder.height
            }
        }

        statusBarViewModel.onFooterLayout(footer + tabPageOffset)
    }

    /**
     * A property initialised when the fragment is constructed, so the same instance can be added
     * in setupViews and removed in onDestroyView.
     */
    private val tabSelectedListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab) {
            zoneBidViewModel.onTabClicked(tab.position)
        }

        override fun onTabUnselected(tab: TabLayout.Tab) = Unit
        override fun onTabReselected(tab: TabLayout.Tab) = Unit

    }

    /**
     * Reverses hideStatusFooter. When the animation ends, it shows the perks again (tabs gone)
     * before measuring, so footerChange sees the restored perk visibility.
     */
    private fun showStatusFooter() {
        if (!layoutsVisible) {
            footerHolder.animate()
                .translationY(0f)
                .alpha(1f)
                .withEndAction {
                    if (tabManager.visibility == View.GONE) {
                        togglePerks(true)
                    }
                    footerChange(if (footer.visibility == View.VISIBLE) footer.height else 0)
                }
                .setDuration(300L)
                .setInterpolator(DecelerateInterpolator())
            layoutsVisible = true
        }
    }

    /**
     * Each mode handler sets only the views it cares about. Shared views are reset first so that
     * extra-zone rows, the timer icon or offline colours from the previous mode do not linger.
     */
    private fun handleStatus(it: StatusBarViewModel.UIUpdate) {
        setFooterDefaultState()

        // While the toggle options are shown, the switch shows the inverse of checked: checked =
        // true with the options open leaves it unchecked. Changes are applied only when canChange
        // is set.
        if (it.canChange) {
            footerStateSwitch.isChecked = if (statusBarViewModel.showToggleOptionsLiveData.value == true) {
                !it.checked
            } else {
                it.checked
            }
        }

        // Any mode not listed falls back to the plain online layout.
        when (it.mode) {
            StatusBarViewModel.Mode.Offline -> handleOffline()
            StatusBarViewModel.Mode.Penalty -> handlePenalty(it)
            StatusBarViewModel.Mode.LongBreak -> handleLongBreak(it)
            StatusBarViewModel.Mode.Destination -> handleDestinationMode(it)
            StatusBarViewModel.Mode.Prebooking -> handlePrebookMode(it)
            StatusBarViewModel.Mode.ExtendBooking -> handleExtendBookingOffer(it)
            StatusBarViewModel.Mode.WorkingTime -> handleWorkingTimeWarning(it)
            StatusBarViewModel.Mode.NoFare -> handleNoFare(it)
            else -> handleOnline(it)
        }
    }

    /**
     * Offline hides the break, destination and status controls. startOnline was already hidden by
     * setFooterDefaultState, and finishShift keeps its current visibility. The offline text
     * colours last until the next update resets them to white.
     */
    private fun handleOffline() {
        val offline = R.color.footer_offline
        val offlineText = R.color.footer_offline_text

        startShortBreak.visibility = View.GONE
        startLongBreak.visibility = View.GONE
        startDestMode.visibility = View.GONE
        finishBreak.visibility = View.GONE
        footerMainStatus.visibility = View.GONE

        footer.setBackgroundColor(ContextCompat.getColor(requireContext(), offline))
        actualRefreshContainer.setBackgroundColor(ContextCompat.getColor(requireContext(), offline))
        perkSub.setBackgroundColor(ContextCompat.getColor(requireContext(), offline))
        gpsIcon.setTextColor(ContextCompat.getColor(requireContext(), offlineText))
        footerMainMainText.setTextColor(ContextCompat.getColor(requireContext(), offlineText))

        footerMainMainText.text = getString(R.string.footer_offline_message)
        footerMainMainText.visibility = View.VISIBLE
    }

    /**
     * Reason 1 maps to reject_penalty, 2 to recover_penalty, and anything else to unknown_penalty.
     * Reason 0 is handled on its own as a break penalty, which leaves penaltyString unused in that
     * case.
     */
    private fun handlePenalty(it: StatusBarViewModel.UIUpdate) {
        val penaltyString = when (it.penaltyReason.toInt()) {
            1 -> R.string.reject_penalty
            2 -> R.string.recover_penalty
            else -> R.string.unknown_penalty
        }

        startShortBreak.visibility = if (it.canShowShortBreak) View.VISIBLE else View.GONE
        startLongBreak.visibility = if (it.canShowLongBreak) View.VISIBLE else View.GONE

        // Reason 0 uses the short-break colours and offers finish-break and, if allowed,
        // destination mode. Other reasons use the penalty colour and hide both.
        if (it.penaltyReason.toInt() == 0) {
            startDestMode.visibility = if (it.canHaveDestinationMode) View.VISIBLE else View.GONE
            finishBreak.visibility = View.VISIBLE

            actualRefreshContainer.setBackgroundColor(
                ContextCompat.getColor(requireContext(), R.color.footer_break_short)
            )

            perkSub.setBackgroundColor(
                ContextCompat.getColor(requireContext(), R.color.footer_break_short)
            )

            footer.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.footer_break_short))
            footerMainStatus.text = getString(R.string.break_penalty)
        } else {
            startDestMode.visibility = View.GONE
            finishBreak.visibility = View.GONE

            actualRefreshContainer.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.footer_penalty))
            perkSub.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.footer_penalty))

            footer.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.footer_penalty))
            footerMainStatus.text = getString(penaltyString)

        }
        footerMainStatus.visibility = View.VISIBLE

        // The remaining time is shown for every penalty reason.
        footerMainMainText.text = it.displayTime
        footerMainMainText.visibility = View.VISIBLE
    }

    /**
     * During a long break, only finish-break and, if allowed, destination mode are offered, and
     * the status line is hidden.
     */
    private fun handleLongBreak(it: StatusBarViewModel.UIUpdate) {
        startShortBreak.visibility = View.GONE
        startLongBreak.visibility = View.GONE

        startDestMode.visibility = if (it.canHaveDestinationMode) View.VISIBLE else View.GONE
        finishBreak.visibility = View.VISIBLE
        footerMainStatus.visibility = View.GONE

        perkSub.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.footer_break_long))
        actualRefreshContainer.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.footer_break_long))
        footer.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.footer_break_long))

        footerMainMainText.text = getString(R.string.long_break_penalty)
        footerMainMainText.visibility = View.VISIBLE
    }

    /**
     * In destination mode, startOnline is the only action button shown; the fixed mode label goes
     * in the status line and the time in the main text.
     */
    private fun handleDestinationMode(it: StatusBarViewModel.UIUpdate) {
        startShortBreak.visibility = View.GONE
        startLongBreak.visibility = View.GONE
        startDestMode.visibility = View.GONE
        finishBreak.visibility = View.GONE

        perkSub.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.destination_mode_turquoise))
        actualRefreshContainer.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.destination_mode_turquoise))
        footer.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.destination_mode_turquoise))

        footerMainStatus.text = getString(R.string.destination_mode_option)
        footerMainStatus.visibility = View.VISIBLE

        startOnline.visibility = View.VISIBLE

        footerMainMainText.text = it.displayTime
        footerMainMainText.visibility = View.VISIBLE
    }

    /**
     * Builds on the compact online layout and then overrides the colours. Two backgrounds are set
     * from colour resources as drawables. The status label background stays set until
     * setFooterDefaultState clears it on the next update.
     */
    private fun handlePrebookMode(stateModel: StatusBarViewModel.UIUpdate) {
        handleCompactOnline(stateModel)
        actualRefreshContainer.background = ContextCompat.getDrawable(requireContext(), R.color.prebooked_mode_primary)
        footerMainStatus.background = ContextCompat.getDrawable(requireContext(), R.color.prebooked_mode_primary)
        footer.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.prebooked_mode_primary))

        // The trailing space separates the label from the time. If the label plus space is 9
        // characters and displayTime is 5 characters, the bold span covers indices 9 to 14.
        val preBookedText = getString(R.string.prebooking_bar_sub_text) + " "
        val fullString = "$preBookedText${stateModel.displayTime}"
        val spannable = SpannableString(fullString)
        // Only the display time is shown in bold
        spannable.setSpan(
            StyleSpan(Typeface.BOLD),
            preBookedText.length,
            preBookedText.length + stateModel.displayTime.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        footerMainMainText.text = spannable
        footerMainMainText.visibility = View.VISIBLE
    }

    /**
     * The timer icon replaces the GPS icon. handleGpsState ignores updates while
     * isExtendBookingOffer is set, so the GPS icon stays hidden for this mode.
     */
    private fun handleExtendBookingOffer(it: StatusBarViewModel.UIUpdate) {
        handleCompactOnline(it)

        mTimerIcon.visibility = View.VISIBLE
        gpsIcon.visibility = View.GONE

        footerMainMainText.text = getString(R.string.extend_job_offer_mode)
        footerMainMainText.visibility = View.VISIBLE
    }

    /**
     * displayTime is passed as the format argument of the working-time string.
     */
    private fun handleWorkingTimeWarning(it: StatusBarViewModel.UIUpdate) {
        handleCompactOnline(it)

        footerMainMainText.text = getString(R.string.working_time_until_rest, it.displayTime)
        footerMainMainText.visibility = View.VISIBLE
    }

    /**
     * Starts from the full online layout. A no-fare state for the current driver recolours the
     * whole footer; any other no-fare state recolours only the status label.
     */
    private fun handleNoFare(it: StatusBarViewModel.UIUpdate) {
        handleOnline(it)

        when (it.noFareState) {
            StatusController.NoFareState.NO_FARE_CURRENT_DRIVER -> {
                perkSub.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.footer_no_fare))
                actualRefreshContainer.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.footer_no_fare))
                footer.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.footer_no_fare))
            }

            else -> {
                footerMainStatus.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.footer_no_fare))
            }
        }
    }

    /**
     * The zone name is the main text, and the queue text goes in the status line, which is hidden
     * when empty. The extra-zone row appears only when extraZoneName is non-null; otherwise it
     * stays hidden from the default state.
     */
    private fun handleOnline(it: StatusBarViewModel.UIUpdate) {
        startShortBreak.visibility = if (it.canShowShortBreak) View.VISIBLE else View.GONE
        startLongBreak.visibility = if (it.canShowLongBreak) View.VISIBLE else View.GONE

        startDestMode.visibility = if (it.canHaveDestinationMode) View.VISIBLE else View.GONE
        finishBreak.visibility = View.GONE

        actualRefreshContainer.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.footer_online))
        perkSub.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.footer_online))
        footer.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.footer_online))

        val status = getZonePosition(it.zone, it.queuePosition)

        footerMainMainText.text = it.zoneName
        footerMainMainText.visibility = View.VISIBLE

        footerMainStatus.text = status
        footerMainStatus.visibility = if (status.isEmpty()) View.GONE else View.VISIBLE

        it.extraZoneName?.let { extra ->
            footerExtraStatus.text = if (it.extraQueuePosition > 0) {
                getString(R.string.queue_position, it.extraQueuePosition)
            } else {
                getString(R.string.queue_position_out_of_range)
            }

            footerExtraMainText.text = extra
            footerExtraMainText.visibility = View.VISIBLE
            footerExtraStatus.visibility = View.VISIBLE
            footerExtraStatusHolder.visibility = View.VISIBLE
        }
    }

    /**
     * Like handleOnline, but the zone name and queue text share the status label, separated by a
     * newline, and the label is always visible. The main text is left to the caller.
     */
    private fun handleCompactOnline(it: StatusBarViewModel.UIUpdate) {
        startShortBreak.visibility = if (it.canShowShortBreak) View.VISIBLE else View.GONE
        startLongBreak.visibility = if (it.canShowLongBreak) View.VISIBLE else View.GONE

        startDestMode.visibility = if (it.canHaveDestinationMode) View.VISIBLE else View.GONE
        finishBreak.visibility = View.GONE

        actualRefreshContainer.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.footer_online))
        perkSub.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.footer_online))

        footer.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.footer_online))

        val status = getZonePosition(it.zone, it.queuePosition)
        footerMainStatus.text = if (status.isEmpty()) it.zoneName else it.zoneName + "\n" + status
        footerMainStatus.visibility = View.VISIBLE
    }

    /**
     * Zone 0 yields "" whatever the position. Otherwise, position 3 gives the queue_position text
     * with 3, position -1 gives the out-of-range text, and position 0 gives "". The Byte range
     * limits positions to -128..127.
     */
    private fun getZonePosition(zone: Short, position: Byte): String = if (zone.toInt() == 0) {
        ""
    } else if (position > 0) {
        getString(R.string.queue_position, position)
    } else if (position < 0) {
        getString(R.string.queue_position_out_of_range)
    } else {
        ""
    }

    /**
     * Runs before every mode handler and resets only the views that more than one handler changes.
     */
    private fun setFooterDefaultState() {
        val white = ContextCompat.getColor(requireContext(), R.color.white)

        gpsIcon.setTextColor(white)
        mTimerIcon.visibility = View.GONE
        startOnline.visibility = View.GONE

        // When the meter is app controlled, finishShift is hidden here and nothing in this
        // fragment shows it again.
        if (Configuration.appControlledMeter) {
            finishShift.visibility = View.GONE
        }

        footerMainMainText.setTextColor(white)
        footerExtraMainText.setTextColor(white)
        footerExtraStatus.setTextColor(white)

        footerMainStatus.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.transparent))

        footerExtraMainText.visibility = View.GONE
        footerExtraStatus.visibility = View.GONE
        footerExtraStatusHolder.visibility = View.GONE

        // The height is reset only while the footer is fully opaque, so a footer that is hidden or
        // fading keeps its size.
        if (footerHolder.alpha == 1f) {
            setFooterHeight(resources.getDimension(R.dimen.footer_height).toInt())
        }
    }

    /**
     * Writing the params back triggers a new layout, and the offsets are then reported again for
     * the current footer visibility.
     */
    private fun setFooterHeight(newHeight: Int) {
        val paramsRefresh = actualRefreshContainer.layoutParams

        if (paramsRefresh != null) {
            paramsRefresh.height = newHeight
        }

        actualRefreshContainer.layoutParams = paramsRefresh

        footerChange(if (footer.visibility == View.VISIBLE) footer.height else 0)
    }

    /**
     * A null state is ignored, and so is any update during an extend-booking offer, so the timer
     * icon keeps the slot. UNKNOWN shows the no-GPS icon text, ESTIMATED_FIX shows the hollow one,
     * and every other state hides the icon.
     */
    private fun handleGpsState(model: StatusBarViewModel.GPSUIUpdateModel) {
        val gpsState = model.gpsState ?: return
        if (model.isExtendBookingOffer) {
            return
        }

        when (gpsState) {
            GpsState.UNKNOWN -> {
                gpsIcon.setText(R.string.ic_no_gps)
                gpsIcon.visibility = View.VISIBLE
            }

            GpsState.ESTIMATED_FIX -> {
                gpsIcon.setText(R.string.ic_hollow_gps)
                gpsIcon.visibility = View.VISIBLE
            }

            else -> {
                gpsIcon.visibility = View.GONE
            }
        }
    }

    private fun setupZoneBidObservers() {
        // The pair holds the state and, second, the smooth-scroll flag for setCurrentItem. ZONES
        // maps to page 0 and ACTIVE_BID to page 1.
        zoneBidViewModel.stateLiveData.observe(viewLifecycleOwner) {
            // The tab custom views may be missing; the safe calls then skip the recolouring.
            val bidIcon = tabManager.getTabAt(1)?.customView?.findViewById<ImageView>(R.id.bid_icon)
            val zoneIconHolder = tabManager.getTabAt(0)?.customView?.findViewById<FrameLayout>(R.id.zone_icon_holder)

            when (it.first) {
                ZoneBidHostViewModel.State.ZONES -> {
                    // The footer is shown again on each page change. setCurrentItem is posted so
                    // that it runs after the current message rather than in the middle of this
                    // callback.
                    if (pager.currentItem != 0) {
                        showStatusFooter()
                        pager.post {
                            pager.setCurrentItem(0, it.second)
                        }
                    }

                    if (tabManager.selectedTabPosition != 0) {
                        tabManager.selectTab(tabManager.getTabAt(0), true)
                    }

                    // The selected tab's icon gets the dark-mode or navy colour, and the other
                    // tab's icon gets the fixed inactive colour.
                    zoneIconHolder?.children?.forEach { icon ->
                        if (isDarkMode) {
                            icon.setBackgroundColor(Color.argb(255, 244, 244, 244))
                        } else {
                            icon.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.new_navy))
                        }

                    }

                    bidIcon?.setColorFilter(Color.argb(255, 172, 176, 185))
                }

                ZoneBidHostViewModel.State.ACTIVE_BID -> {
                    if (pager.currentItem != 1) {
                        showStatusFooter()
                        pager.post {
                            pager.setCurrentItem(1, it.second)
                        }
                    }

                    if (tabManager.selectedTabPosition != 1) {
                        tabManager.selectTab(tabManager.getTabAt(1), true)
                    }

                    zoneIconHolder?.children?.forEach { icon ->
                        icon.setBackgroundColor(Color.argb(255, 172, 176, 185))
                    }

                    if (isDarkMode) {
                        bidIcon?.setColorFilter(Color.argb(255, 244, 244, 244))
                    } else {
                        bidIcon?.setColorFilter(ContextCompat.getColor(requireContext(), R.color.new_navy))
                    }
                }

                else -> Unit
            }
        }

        // Tab 1 shows the count in brackets: 4 items are shown as "(4)".
        zoneBidViewModel.numberOfItemsLiveData.observe(viewLifecycleOwner) {
            tabManager.getTabAt(1)?.customView?.findViewById<TextView>(R.id.number_of_entries)?.text = "($it)"
        }

        // Tab visibility changes the footer offset, so it is reported again, and perkHolder is
        // re-anchored between the footer and the tab bar.
        zoneBidViewModel.tabsVisibleLiveData.observe(viewLifecycleOwner) {
            tabManager.visibility = if (it) View.VISIBLE else View.GONE

            footerChange(if (footer.visibility == View.VISIBLE) footer.height else 0)

            val params = (perkHolder.layoutParams as RelativeLayout.LayoutParams)
            if (!it) {
                // Adding ABOVE again replaces the earlier anchor. The existing start, top and end
                // margins are kept, with start and end read in a layout-direction-aware way, and
                // the bottom margin becomes -10 dp converted to pixels.
                params.addRule(RelativeLayout.ABOVE, R.id.footer_holder)

                val startV = if (perkHolder.layoutParams is ViewGroup.MarginLayoutParams) {
                    MarginLayoutParamsCompat.getMarginStart(perkHolder.layoutParams as ViewGroup.MarginLayoutParams)
                } else 0
                val topV = if (perkHolder.layoutParams is ViewGroup.MarginLayoutParams) {
                    (perkHolder.layoutParams as ViewGroup.MarginLayoutParams).topMargin
                } else 0
                val endV = if (perkHolder.layoutParams is ViewGroup.MarginLayoutParams) {
                    MarginLayoutParamsCompat.getMarginEnd(perkHolder.layoutParams as ViewGroup.MarginLayoutParams)
                } else 0

                params.setMargins(startV, topV, endV, UtilMethods.dpToPx(-10))
                // The view is removed and re-added so that the changed params and rules take
                // effect.
                contentHolder.removeView(perkHolder)
                contentHolder.addView(perkHolder, params)
            } else {
                params.addRule(RelativeLayout.ABOVE, R.id.tab_manager)
                contentHolder.removeView(perkHolder)
                contentHolder.addView(perkHolder, params)
            }
        }
    }

    private fun setupStatusBarObservers() {
        statusBarViewModel.canRefreshLiveData.observe(viewLifecycleOwner) {
            swipeRefresh.isEnabled = it
        }

        // The footer height is applied as bottom padding, so the toggle options sit above the
        // footer.
        statusBarViewModel.footerHeightLiveData.observe(viewLifecycleOwner) {
            toggleOptionsContainer.setPadding(
                toggleOptionsContainer.paddingLeft, toggleOptionsContainer.paddingTop,
                toggleOptionsContainer.paddingRight, it
            )
        }

        statusBarViewModel.refreshingLiveData.observe(viewLifecycleOwner) {
            swipeRefresh.isRefreshing = it
        }

        statusBarViewModel.statusChangeableLiveData.observe(viewLifecycleOwner) {
            footerStateSwitch.alpha = if (it) 1f else .5f
            footerStateSwitch.isEnabled = it
        }

        // Both this observer and canRefreshLiveData set swipeRefresh.isEnabled, so whichever value
        // arrives last decides.
        statusBarViewModel.showToggleOptionsLiveData.observe(viewLifecycleOwner) {
            toggleOptionsContainer.visibility = if (it) View.VISIBLE else View.GONE
            swipeRefresh.isEnabled = !it
        }

        // The footer hides while the content scrolls and returns when scrolling stops.
        statusBarViewModel.contentCurrentlyScrollingLiveData.observe(viewLifecycleOwner) {
            if (it) {
               hideStatusFooter()
            } else {
               showStatusFooter()
            }
        }

        statusBarViewModel.canManualPlotLiveData.observe(viewLifecycleOwner) {
            plotIcon.visibility = if (it) View.VISIBLE else View.GONE
        }

        // Only visibility changes here. The footer height used in footerChange is re-read the next
        // time footerChange is called.
        statusBarViewModel.showStatusBarLiveData.observe(viewLifecycleOwner) {
            footer.visibility = if (it) View.VISIBLE else View.GONE
        }

        statusBarViewModel.gpsStateLiveData.observe(viewLifecycleOwner) {
            handleGpsState(it)
        }

        statusBarViewModel.statusModeLiveData.observe(viewLifecycleOwner) {
            handleStatus(it)
        }
    }

    /**
     * With zero perks, they stay hidden whatever show says. A null perk value does not equal 0, so
     * show decides. perkSub.tag mirrors the strip's visibility as a Boolean.
     */
    private fun togglePerks(show: Boolean) {
        if (zoneBidViewModel.activeIncentivePerks.value?.amount == 0) {
            perkSub.visibility = View.GONE
            perkSub.tag = false
            perkHolder.visibility = View.GONE
        } else {
            perkSub.visibility = if (show) View.VISIBLE else View.GONE
            perkSub.tag = show
            perkHolder.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    private fun setupObservers() {
        // Zero perks hide everything and clear the refresh container's bottom padding. One perk
        // shows the image without a counter. Any other amount, negative ones included, shows the
        // image and the number.
        zoneBidViewModel.activeIncentivePerks.observe(viewLifecycleOwner) { perk ->
            when (perk.amount) {
                0 -> {
                    perkSub.visibility = View.GONE
                    perkSub.tag = false
                    perkHolder.visibility = View.GONE
                    actualRefreshContainer.setPadding(
                        actualRefreshContainer.paddingLeft, actualRefreshContainer.paddingTop,
                        actualRefreshContainer.paddingRight, 0
                    )
                }

                1 -> {
                    perkSub.visibility = View.VISIBLE
                    perkSub.tag = true
                    perkImage.loadImage(perk.image)
                    perkHolder.visibility = View.VISIBLE
                    perkCounterHolder.visibility = View.GONE
                }

                else -> {
                    perkSub.visibility = View.VISIBLE
                    perkSub.tag = true
                    perkCounter.text = perk.amount.toString()
                    perkImage.loadImage(perk.image)
                    perkHolder.visibility = View.VISIBLE
                    perkCounterHolder.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Only the change to visible is forwarded, and it happens before the superclass call.
     */
    override fun setMenuVisibility(menuVisible: Boolean) {
        if (menuVisible) {
            statusBarViewModel.onBecomingVisible()
        }

        super.setMenuVisibility(menuVisible)
    }

    /**
     * Entry points for the host, forwarded to the matching view model.
     */
    fun updateBidVisibility(fromSideMenu: Boolean) {
        zoneBidViewModel.updateBidVisibility(fromSideMenu)
    }

    fun checkStatus() {
        statusBarViewModel.onRefreshStatus()
    }

    /**
     * Both retry overloads open the host activity's retry dialog and return the UUID it gives
     * back.
     */
    override fun retry(response: RalvirexMessenger.ResponseObject): UUID {
        return baseActivity.retryDialog(response)
    }

    override fun retry(response: WebAPIConnection.ResponseObject): UUID {
        return baseActivity.retryDialog(response)
    }

    override fun onDestroy() {
        super.onDestroy()
        adapter = null
    }

    /**
     * Returns the root inflated in onCreateView.
     */
    override fun getRootView(): View = root

}
