/*
 * Decides which of two home tabs, zones or the active bid list, is shown, whether the tab bar is
 * visible, how many active bid bookings exist and which incentive perk to display, and publishes
 * these through four LiveData fields. Driver status changes reach it through a StatusController
 * listener, and booking lists through a flow observer; both are attached in onCreate and removed
 * in onCleared. When a busy status begins the current tab is saved and zones are forced, and when
 * it ends the saved tab is restored and perks are fetched again. Perks are replaced by an empty
 * ActivePerk while the driver is busy or incentives are switched off.
 */
package com.ralvirex.driverapp.viewmodel

import android.app.Activity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.bids.ActiveBidBookingController
import com.ralvirex.driverapp.businesslogic.bids.models.ActiveBidBooking
import com.ralvirex.driverapp.businesslogic.incentives.controller.IncentiveController
import com.ralvirex.driverapp.businesslogic.incentives.controller.IncentiveController.ActivePerk
import com.ralvirex.driverapp.businesslogic.utils.ExtendedSharedFlow
import com.ralvirex.driverapp.controllers.ActiveBidController
import com.ralvirex.driverapp.controllers.StatusController
import com.ralvirex.driverapp.util.Configuration
import com.ralvirex.driverservice.RalvirexStatus
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ZoneBidHostViewModel : BaseInjectionViewModel(), KoinComponent {

    enum class State {
        ACTIVE_BID,
        ZONES
    }

    private val incentiveController: IncentiveController by inject()
    private var lastStatus: RalvirexStatus? = null
    /**
     * Tab and flag that were shown when the busy period began; stays null until the listener first
     * sees a busy status.
     */
    private var preBusyTab :  Pair<State, Boolean>? = null
    /**
     * Remembers the last fromSideMenu value so status changes recompute tab visibility by the same
     * rule.
     */
    private var wasSetFromMenu = false

    private val statusObserver = StatusController.Listener {
        updateTabVisibility(wasSetFromMenu)
        // Busy state before this callback, read from the previous status because lastStatus is
        // overwritten only after these checks.
        val wasBusy = lastStatus?.let {
            it.Status == RalvirexStatus.StatusType.BUSY || it.Status == RalvirexStatus.StatusType.BUSY_POB
        } ?: false
        // justBusy covers the first callback arriving while already busy; justNotBusy covers a
        // change from non-busy to busy, for example a previous non-busy status followed by isBusy
        // true.
        val justBusy: Boolean = lastStatus == null && StatusController.isBusy
        val justNotBusy: Boolean = lastStatus != null && !wasBusy && StatusController.isBusy
        val becameNotBusy: Boolean = lastStatus != null && wasBusy && !StatusController.isBusy

        lastStatus = StatusController.status

        if (justBusy || justNotBusy) {
            preBusyTab = stateLiveData.value
            // Set it to zones
            stateLiveData.postValue(Pair(State.ZONES, false))
        } else if (becameNotBusy) {
            viewModelScope.launch {
                incentiveController.getActivePerks(null)
            }
            // Set to the last one
            stateLiveData.postValue(preBusyTab!!)
        }
        // An ActivePerk of 0 and an empty text is the value used to hide perks.
        var perk = ActivePerk(0, "")
        if (StatusController.isBusy || !ApiConfiguration.getDriverSettings().showIncentives())
        {
            // if there is a job, don't show the perks
        }
        else
        {
            perk = incentiveController.activeIncentivePerks.value
        }
        activeIncentivePerks.postValue(perk)
    }

    private val bookingCountObserver = ExtendedSharedFlow.Observer<List<ActiveBidBooking>?> {
        // A null list is published as a count of 0.
        numberOfItemsLiveData.postValue(it?.size ?: 0)
    }

    /**
     * The busy switch in the status listener posts false as the second value, while onTabClicked,
     * restoreToLastPage and updateBidVisibility post true.
     */
    val stateLiveData = MutableLiveData(Pair(State.ZONES, true))
    val numberOfItemsLiveData = MutableLiveData<Int>()
    val tabsVisibleLiveData = MutableLiveData<Boolean>()
    val activeIncentivePerks = MutableLiveData<ActivePerk>()

    init {
        updateTabVisibility(false)

        restoreToLastPage()

        viewModelScope.launch {
            incentiveController.activeIncentivePerks.collectLatest {
                // collectLatest drops an unfinished block when a newer perk arrives; the same busy
                // and incentive filter as the status listener applies.
                val perk = if (StatusController.isBusy ||
                    !ApiConfiguration.getDriverSettings().showIncentives()) ActivePerk(0, "") else it
                activeIncentivePerks.postValue(perk)
            }
        }
    }

    private fun restoreToLastPage() {
        // The active bid tab needs web API version 72 or higher, active bids enabled, and must not
        // be hidden by a busy driver with showZones set to Job.
        val isActiveBidScreenVisible = ApiConfiguration.webApiVersion >= 72 && ApiConfiguration.activeBidsEnabled && !(StatusController.isBusy && Configuration.showZones == Configuration.ShowState.Job)
        // lastPage is true when zones was the last tab picked in onTabClicked.
        if (SettingsController.lastPage || !isActiveBidScreenVisible) {
            stateLiveData.postValue(Pair(State.ZONES, true))
        } else {
            stateLiveData.postValue(Pair(State.ACTIVE_BID, true))
        }
    }

    override fun getClassName(): String = javaClass.simpleName
    override fun getScreenName(): () -> String = {"home"}


    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)

        StatusController.attach(statusObserver)
        ActiveBidBookingController.activeBidBookingListFlow.observe(bookingCountObserver)

        viewModelScope.launch {
            // Without driver details there is no perk count, so no fetch is made.
            if (Configuration.driverDetails == null) return@launch
            incentiveController.getActivePerks(Configuration.driverDetails.numberOfActiveSuperJobPerks)
        }

        // Observed with the owner so delivery follows its lifecycle; index 1 is the active bid
        // tab.
        ActiveBidController.instance.showActiveBidListScreenTab.observe(owner) { isClicked ->
            if (isClicked) {
                // switch to active bid items tab
                onTabClicked(1)
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        StatusController.remove(statusObserver)
        ActiveBidBookingController.activeBidBookingListFlow.remove(bookingCountObserver)
    }

    fun onTabClicked(position: Int) {
        // Position 0 is zones and any other position is active bids; the choice is stored so
        // restoreToLastPage reopens the same tab.
        if (position == 0) {
            SettingsController.lastPage = true
            stateLiveData.postValue(Pair(State.ZONES, true))
        } else {
            SettingsController.lastPage = false
            stateLiveData.postValue(Pair(State.ACTIVE_BID, true))
        }
    }

    fun updateBidVisibility(fromSideMenu: Boolean) {
        updateTabVisibility(fromSideMenu)

        // Zones are forced unless ActiveBid is the configured view.
        if (Configuration.showZones != Configuration.ShowState.ActiveBid && stateLiveData.value?.first != State.ZONES) {
            // if active bids are not the configured view, show zones
            stateLiveData.postValue(Pair(State.ZONES, true))
        }
    }

    fun onActivePerksClicked(activity: Activity) {
        event("SelectPerk")
        (activity as MainActivity).showPerks(true)
    }

    private fun updateTabVisibility(fromSideMenu: Boolean) {
        // store last value so the status observer can recalculate the visibility
        wasSetFromMenu = fromSideMenu
        if (fromSideMenu) {
            // From the side menu, tabs hide while busy only when showZones is Job.
            tabsVisibleLiveData.postValue(ApiConfiguration.getDriverSettings().showActiveBids() && !(StatusController.isBusy && Configuration.showZones == Configuration.ShowState.Job))
        } else {
            // otherwise the tabs are hidden whenever the driver is busy
            tabsVisibleLiveData.postValue(ApiConfiguration.getDriverSettings().showActiveBids() && !StatusController.isBusy)
        }
    }
}
