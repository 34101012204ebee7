/*
 * Drives the driver app's trip screen as a state machine: one reused state object per TaxiState,
 * with `state` pointing at the active one. UI events such as swipes, updates, text refreshes and
 * fare changes go only to the active state, while lifecycle calls (create, destroy, pause, resume)
 * go to every state. Transitions come from goToNextState, goToPreviousState, updateState and
 * onFraxionBooking. Each of these funnels into goToState, which clears payment data, drives the
 * odometer, swaps the state object and notifies StatusController observers. The target state is
 * derived from StatusController's status and JobController's current stage, so both must be up to
 * date before a transition.
 */
package com.ralvirex.driverapp.controllers

import android.util.Log
import com.ralvirex.driverapp.BaseActivity
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.data.DrawerItem
import com.ralvirex.driverapp.interfaces.AnalyticsScreenReporter
import com.ralvirex.driverapp.state.StateArrivedAtDestination
import com.ralvirex.driverapp.state.StateArrivedAtPickup
import com.ralvirex.driverapp.state.StateDispatched
import com.ralvirex.driverapp.state.StateMain
import com.ralvirex.driverapp.state.StatePaymentRequired
import com.ralvirex.driverapp.state.StatePobDropOff
import com.ralvirex.driverapp.state.StatePobPickup
import com.ralvirex.driverapp.state.StatePobRingBack
import com.ralvirex.driverapp.util.RalvirexMessenger
import com.ralvirex.driverapp.util.Connection
import com.ralvirex.driverapp.util.DataStore
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.view.layout.frame.SwipeToAcceptLayout
import com.ralvirex.driverservice.RalvirexJob
import com.ralvirex.driverservice.RalvirexStatus
import com.ralvirex.driverservice.IRalvirexService

import java.util.EnumSet

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/*
Follows a state pattern to control what the swipeAcceptor does on the different stages of the
trip. Calls are passed on to the state object for the current stage.
 */
object TaxiStateController : KoinComponent {
    /**
     * Kept so the meter-button collector in init can replay a swipe; it is null before onCreate
     * and after onDestroy, and button presses are dropped then.
     */
    private var swipeAcceptor: SwipeToAcceptLayout? = null

    // States
    private val stateMain = StateMain()
    private val stateDispatched = StateDispatched()
    private val stateArrivedAtPickup = StateArrivedAtPickup()
    private val statePobRingBack = StatePobRingBack()
    private val statePobPickup = StatePobPickup()
    private val statePobDropOff = StatePobDropOff()
    private val stateArrivedAtDestination = StateArrivedAtDestination()
    private val statePaymentRequired = StatePaymentRequired()
    private val analyticsController: AnalyticsController by inject()
    private val meterDeviceController: MeterDeviceController by inject()
    /**
     * Starts at stateMain, and only goToState reassigns it because the setter is private.
     */
    @JvmStatic
    var state: StateInterface = stateMain
        private set
    /**
     * Lifecycle calls and doAfter iterate this list, not just the active state, so each state must
     * cope with being created, paused or resumed while inactive. A new state has to be added here
     * as well as to goToState.
     */
    private val stateList: List<StateInterface> = listOf(
        stateMain,
        stateDispatched,
        stateArrivedAtPickup,
        statePobRingBack,
        statePobPickup,
        statePobDropOff,
        stateArrivedAtDestination,
        statePaymentRequired
    )

    /**
     * Stage index recorded at the last real transition. goToState compares it so that reaching the
     * same TaxiState at a different stage (for example POB_DROPOFF at one via and then the next)
     * still counts as a transition.
     */
    private var lastStage: Int? = null

    /**
     * Raised when the user swipes the layout. On arrival at pickup of a job with challenge
     * progress the swipe is logged for incentives; the swipe is then passed on to the
     * current state.
     */
    @JvmStatic
    fun onLayoutSwiped(mSwipeAcceptor: SwipeToAcceptLayout, baseActivity: BaseActivity) {
        MainApplication.log("LayoutSwiped", state.state.name)

        // The incentive swipe is logged before the state handles it, so it is recorded even if the
        // state's handler then moves to another state.
        if (state.state == TaxiState.ARRIVED_AT_PICKUP) {
            if (ApiConfiguration.getDriverSettings().showIncentives()) {
                val job = JobController.getJob()
                if (job?.challengeProgress != null) {
                    analyticsController.logAction(object : AnalyticsScreenReporter {
                        override fun getScreenName(): () -> String = { "Arrive" }

                        override fun getClassName(): String {
                            return "IncentiveJobChallengesListViewModel"
                        }
                    }, "SwipeToArrive")
                }
            }
        }

        state.onLayoutSwiped(mSwipeAcceptor, baseActivity)
    }

    @JvmStatic
    fun onUpdate(needDestination: Boolean, mSwipeAcceptor: SwipeToAcceptLayout) =
        state.onUpdate(needDestination, mSwipeAcceptor)

    @JvmStatic
    fun updateText() = state.updateText()

    @JvmStatic
    fun onCreate(mSwipeAcceptor: SwipeToAcceptLayout) {
        swipeAcceptor = mSwipeAcceptor
        // Every state receives the layout, not only the current one, so any later transition finds
        // its state already bound.
        for (si in stateList) si.onCreate(mSwipeAcceptor)
    }

    @JvmStatic
    fun onDestroy() {
        swipeAcceptor = null
        // The layout reference is cleared first, so meter-button presses arriving during teardown
        // are ignored.
        for (si in stateList) si.onDestroy()
    }

    @JvmStatic
    fun onPause(baseActivity: BaseActivity) = stateList.forEach { it.onPause(baseActivity) }

    @JvmStatic
    fun onResume(baseActivity: BaseActivity) = stateList.forEach { it.onResume(baseActivity) }

    @JvmStatic
    fun doAfter(responseObject: RalvirexMessenger.ResponseObject, activity: MainActivity): Boolean {
        // `any` stops at the first state returning true, so states later in stateList never see a
        // response an earlier one has claimed.
        return stateList.any { it.doAfter(responseObject, activity) }
    }

    @get:JvmStatic
    val currentState: TaxiState
        get() = state.state

    /**
     * With no status the screen falls back to MAIN; otherwise the target is derived from the
     * current state and the status's RingbackDone flag.
     */
    fun updateState() {
        AnalyticsController.instance.logMethod(javaClass)
        val currentState = currentState
        val status = StatusController.status
        if (status == null) {
            goToState(TaxiState.MAIN)
        } else {
            goToState(getStateFromCurrentState(currentState, status.RingbackDone))
        }
    }

    @JvmStatic
    fun goToPreviousState() {
        // ARRIVED_AT_DESTINATION back to POB_DROPOFF is the only backward step; the call does
        // nothing in any other state.
        if (state.state == TaxiState.ARRIVED_AT_DESTINATION) {
            goToState(TaxiState.POB_DROPOFF)
        }
    }

    @JvmStatic
    fun goToNextState() {
        // Fixed steps for the simple states; pickup and drop-off stages advance the job's stage
        // and then derive the state from it. For example, POB_DROPOFF on the final stage goes
        // straight to ARRIVED_AT_DESTINATION.
        when (state.state) {
            TaxiState.MAIN -> goToState(TaxiState.DISPATCHED)
            TaxiState.DISPATCHED -> goToState(TaxiState.ARRIVED_AT_PICKUP)
            TaxiState.ARRIVED_AT_PICKUP, TaxiState.POB_PICKUP -> handleNextStage()
            TaxiState.POB_RINGBACK -> goToState(TaxiState.POB_PICKUP)
            TaxiState.POB_DROPOFF -> if (JobController.isFinalStage) goToState(TaxiState.ARRIVED_AT_DESTINATION) else handleNextStage()
            TaxiState.ARRIVED_AT_DESTINATION, TaxiState.PAYMENT_REQUIRED -> goToState(TaxiState.MAIN)
            else -> { }
        }
    }

    /**
     * Moves straight to the arrived at destination state for a fraxion booking.
     */
    @JvmStatic
    fun onFraxionBooking() = goToState(TaxiState.ARRIVED_AT_DESTINATION)

    /**
     * The stage is advanced before the state is derived, and ringback is passed as false. So a
     * later PICKUP stage (index 2) with status BUSY_POB resolves to POB_RINGBACK.
     */
    private fun handleNextStage() = JobController.progressStage().also {
        goToState(getStateFromCurrentState(currentState, false))
    }

    /**
     * Precedence is a not-working or clear status first (MAIN), then payment required, then
     * status-only rules when there is no stage data, and finally the stage type.
     */
    private fun getStateFromCurrentState(initialState: TaxiState, ringbackDone: Boolean): TaxiState {
        var currentState = initialState
        JobController.updateCurrentStage()
        val status = StatusController.status
        if (status?.Status == RalvirexStatus.StatusType.NOT_WORKING || status?.Status == RalvirexStatus.StatusType.CLEAR) {
            // In both branches the result is MAIN; an active external meter with the internal
            // meter running is also stopped first.
            return if (Connection.isMeterActive() && MeterController.isInternalMeterActive()) {
                RalvirexMessenger.stopMeter(true)
                TaxiState.MAIN
            } else TaxiState.MAIN
        }
        if (StatusController.paymentRequired()) return TaxiState.PAYMENT_REQUIRED
        val currentStage = JobController.getCurrentStage()
        // Without stage data the status decides. BUSY gives ARRIVED_AT_PICKUP if ringback is done,
        // otherwise DISPATCHED. BUSY_POB without ringback gives POB_RINGBACK. BUSY_POB coming from
        // MAIN, DISPATCHED or ARRIVED_AT_PICKUP gives POB_PICKUP. Anything else keeps the incoming
        // state.
        if (currentStage?.Type == null) {
            MainApplication.log(Log.ERROR, "TaxiStateController", "NO STAGE DATA")
            if (status?.Status == RalvirexStatus.StatusType.BUSY) {
                if (StatusController.status!!.RingbackDone) return TaxiState.ARRIVED_AT_PICKUP
            }
            if (status?.Status == RalvirexStatus.StatusType.BUSY) {
                currentState = TaxiState.DISPATCHED
            } else {
                if (status?.Status == RalvirexStatus.StatusType.BUSY_POB) {
                    if (!StatusController.status!!.RingbackDone) return TaxiState.POB_RINGBACK
                }
                if (status?.Status == RalvirexStatus.StatusType.BUSY_POB && currentState == TaxiState.MAIN) {
                    currentState = TaxiState.POB_PICKUP
                } else if (status?.Status == RalvirexStatus.StatusType.BUSY_POB && currentState == TaxiState.DISPATCHED) {
                    currentState = TaxiState.POB_PICKUP
                } else if (status?.Status == RalvirexStatus.StatusType.BUSY_POB && currentState == TaxiState.ARRIVED_AT_PICKUP) {
                    currentState = TaxiState.POB_PICKUP
                }
            }
            return currentState
        }
        // Stage index 0 is the first pickup, so it uses only ringbackDone, for example index 0
        // with ringback done gives ARRIVED_AT_PICKUP. Later pickups use BUSY for a driver without
        // a passenger and otherwise a passenger-on-board state.
        if (currentStage.Type === RalvirexJob.StageType.PICKUP) {
            return if (UtilMethods.equals(JobController.currentStageIndex, 0) && ringbackDone) TaxiState.ARRIVED_AT_PICKUP
            else if (UtilMethods.equals(JobController.currentStageIndex, 0)) TaxiState.DISPATCHED
            else if (status?.Status == RalvirexStatus.StatusType.BUSY && ringbackDone) TaxiState.ARRIVED_AT_PICKUP
            else if (status?.Status == RalvirexStatus.StatusType.BUSY) TaxiState.DISPATCHED
            else if (ringbackDone) TaxiState.POB_PICKUP
            else TaxiState.POB_RINGBACK
        } else if (currentStage.Type === RalvirexJob.StageType.VIA && currentState == TaxiState.ARRIVED_AT_DESTINATION) {
            // Via and destination stages stay at ARRIVED_AT_DESTINATION when already there, so a
            // refresh after arrival does not return to POB_DROPOFF. Otherwise they map to
            // POB_DROPOFF, and any other stage type keeps the incoming state.
            currentState = TaxiState.ARRIVED_AT_DESTINATION
        } else if (currentStage.Type === RalvirexJob.StageType.VIA) {
            currentState = TaxiState.POB_DROPOFF
        } else if (currentStage.Type === RalvirexJob.StageType.DESTINATION && currentState == TaxiState.ARRIVED_AT_DESTINATION) {
            currentState = TaxiState.ARRIVED_AT_DESTINATION
        } else if (currentStage.Type === RalvirexJob.StageType.DESTINATION) {
            currentState = TaxiState.POB_DROPOFF
        }
        return currentState
    }

    private fun goToState(state: TaxiState) {
        MainApplication.log(Log.ERROR, "TaxiStateController", String.format("From = %s. To = %s.",
            this.state.state,
            state
        ))
        // Same state at the same stage only re-notifies observers, skipping payment clearing,
        // odometer commands and reassignment.
        if (state == this.state.state && UtilMethods.equals(JobController.currentStageIndex, lastStage)) {
            notifyListeners()
            return
        }
        val previousState = this.state.state
        if (TaxiState.ARRIVED_AT_DESTINATION == previousState || TaxiState.PAYMENT_REQUIRED == previousState
            || TaxiState.ARRIVED_AT_DESTINATION == state || TaxiState.PAYMENT_REQUIRED == state) {
            // Entering or leaving either payment-related state discards the pending payment
            // transaction.
            DataStore.getPaymentSubject().clearTransaction()
        }
        // Odometer commands are sent only for recalculated fares. The odometer stops on reaching
        // the destination and resumes when leaving pickup for any passenger-on-board state.
        if (JobController.isFareRecalculated()) {
            if (TaxiState.ARRIVED_AT_DESTINATION == state) {
                Connection.changeOdometer(IRalvirexService.OdometerCommand.STOP)
            }
            if (TaxiState.ARRIVED_AT_PICKUP == previousState
                && (state == TaxiState.POB_RINGBACK || state == TaxiState.POB_PICKUP || state == TaxiState.POB_DROPOFF)) {
                Connection.changeOdometer(IRalvirexService.OdometerCommand.RESUME)
            }
        }
        when (state) {
            TaxiState.MAIN -> {
                // Returning to MAIN clears pay-by-link data, and clears the job unless an offer is
                // currently being shown.
                TaxiStateController.state = stateMain
                PayByLinkController.clear()
                if (!JobOfferController.isOffering()) JobController.clearJob()
            }
            TaxiState.DISPATCHED -> TaxiStateController.state = stateDispatched
            TaxiState.ARRIVED_AT_PICKUP -> TaxiStateController.state = stateArrivedAtPickup
            TaxiState.POB_PICKUP -> TaxiStateController.state = statePobPickup
            TaxiState.POB_RINGBACK -> TaxiStateController.state = statePobRingBack
            TaxiState.POB_DROPOFF -> TaxiStateController.state = statePobDropOff
            TaxiState.ARRIVED_AT_DESTINATION -> TaxiStateController.state = stateArrivedAtDestination
            TaxiState.PAYMENT_REQUIRED -> TaxiStateController.state = statePaymentRequired
            else -> { }
        }
        // The stage is recorded before observers run, so a reentrant goToState from an observer
        // sees this transition as already done.
        lastStage = JobController.currentStageIndex
        notifyListeners()
    }

    private fun notifyListeners() = StatusController.notifyAllObservers()

    /**
     * Gets the items to include in the Menu based on the current state.
     *
     * @return The items to include in the menu based on the current state.
     */
    @JvmStatic
    val menuItems: EnumSet<DrawerItem>
        get() = state.menuItems ?: EnumSet.noneOf(DrawerItem::class.java)

    /**
     * Flashing is applied only to the active state; states switched away from are not told to stop
     * here.
     */
    fun startFlashingSwipeBar() = state.startFlashingSwipeBar()

    fun stopFlashingSwipeBar() = state.stopFlashingSwipeBar()

    @JvmStatic
    fun onFareUpdated() = state.onFareUpdated()

    /**
     * Contract every trip stage implements. `state` names the TaxiState it represents, which the
     * navigation methods above read to choose the next step.
     */
    interface StateInterface {
        val icon: Int

        // May be null; menuItems on the controller turns null into an empty set.
        val menuItems: EnumSet<DrawerItem>?

        val state: TaxiState

        // Returns true when this state consumed the response, which stops the remaining states in
        // stateList from receiving it.
        fun doAfter(responseObject: RalvirexMessenger.ResponseObject, activity: MainActivity): Boolean

        fun onCreate(mSwipeAcceptor: SwipeToAcceptLayout)

        fun onDestroy()

        fun onFareUpdated()

        fun onLayoutSwiped(mSwipeAcceptor: SwipeToAcceptLayout, baseActivity: BaseActivity)

        fun onPause(baseActivity: BaseActivity)

        fun onResume(baseActivity: BaseActivity)

        fun onUpdate(needDestination: Boolean, mSwipeAcceptor: SwipeToAcceptLayout)

        fun startFlashingSwipeBar()

        fun stopFlashingSwipeBar()

        fun updateText()
    }

    /**
     * Each value maps to exactly one state object in goToState and stateList.
     */
    enum class TaxiState {
        MAIN, DISPATCHED, ARRIVED_AT_PICKUP, POB_PICKUP, POB_RINGBACK, POB_DROPOFF,
        ARRIVED_AT_DESTINATION, PAYMENT_REQUIRED
    }

    /**
     * Runs on first access to the object. The collector lives on MainScope, so it is not tied to
     * any activity and reads whichever state and activity are current at each press.
     */
    init {
        // The meter's middle button acts like a swipe of the swipe bar
        MainScope().launch {
            meterDeviceController.meterMiddleButton.collectLatest {
                swipeAcceptor?.let {
                    state.onLayoutSwiped(it, MainApplication.getCurrentActivity())
                }
            }
        }
    }
}
