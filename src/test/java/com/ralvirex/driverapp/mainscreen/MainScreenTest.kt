package com.ralvirex.driverapp.mainscreen

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.ralvirex.driverapp.R
import androidx.lifecycle.ViewModelProvider
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.base.utils.DriverSettings
import com.ralvirex.driverapp.controllers.JobController
import com.ralvirex.driverapp.controllers.TaxiStateController
import com.ralvirex.driverapp.data.DrawerItem
import com.ralvirex.driverapp.controllers.JobOfferController
import com.ralvirex.driverapp.controllers.TaxiStateController.TaxiState
import com.ralvirex.driverapp.offers.MainScreen
import com.ralvirex.driverapp.offers.OffersTestSupport
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.checkItem
import com.ralvirex.driverapp.interrupt.BaseInterrupt
import com.ralvirex.driverservice.RalvirexConfig
import com.ralvirex.driverservice.RalvirexMeterState
import com.ralvirex.driverservice.RalvirexJob.StageType
import com.ralvirex.driverservice.RalvirexStatus
import stubs.mono.DriverService
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.view.layout.frame.SwipeToAcceptLayout
import com.ralvirex.driverapp.viewmodel.NavigationViewModel
import com.ralvirex.driverapp.viewmodel.NavigationViewModel.FragmentDetail
import com.ralvirex.driverapp.viewmodel.StatusBarViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import com.ralvirex.driverapp.util.RalvirexMessenger
import stubs.dispatch.DataChannel
import stubs.dispatch.DispatchServer

/**
 * The main screen reached from the app's start with the stand-ins: navigation, shift status, the job workflow,
 * driver commands, telephony, emergency, street pickup, destination and the system pages.
 */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @After
    fun close() = MainScreen.close()

    private fun top(main: com.ralvirex.driverapp.MainActivity) =
        ViewModelProvider(main)[NavigationViewModel::class.java].getTopFragmentDetail(main)

    /** What the data channel stand-in (one for the class's JVM) had before this test. */
    private val before = runCatching { DispatchServer.udp().received().size }.getOrDefault(0)

    /** True once the data channel stand-in has, from this test, a command whose low byte is the given command's. */
    private fun commandReachesBase(command: Int): Boolean {
        val udp = DispatchServer.udp()
        return StartHarness.pumpUntil {
            udp.received().drop(before).any { it.data.isNotEmpty() && it.data[0] == (command and 0xFF).toByte() }
        }
    }

    /** The home screen comes first; the messages icon opens the message centre and back returns home. */
    @Test
    fun toolbarScreenOpensOverHomeAndBackReturnsHome() {
        val main = MainScreen.open()
        assertEquals(FragmentDetail.HOME_DETAIL, top(main))

        main.onOptionsItemSelected(RoboMenuItem(DrawerItem.MessagesIcon.menuId))
        StartHarness.pump()
        assertEquals(FragmentDetail.MESSAGE_CENTRE_DETAIL, top(main))

        main.onBackPressed()
        StartHarness.pump()
        assertEquals(FragmentDetail.HOME_DETAIL, top(main))
    }

    /**
     * The status footer's start shift, short break, finish break, long break and finish shift reach the data
     * channel, and the status bar shows what the base answers: online, on break, online, in the break zone,
     * online, offline.
     */
    @Test
    fun shiftAndBreaksShowTheBasesStatus() {
        val main = MainScreen.open()
        val home = main.supportFragmentManager.findFragmentByTag(FragmentDetail.HOME_DETAIL.tag)!!
        val bar = ViewModelProvider(home)[StatusBarViewModel::class.java]
        val udp = DispatchServer.udp()
        fun sent(command: Int) = udp.received().count { it.kind == DataChannel.M_COMMAND_PLOT && it.command == command }
        fun step(command: Int, mode: StatusBarViewModel.Mode, click: () -> Unit) {
            val before = sent(command)
            click()
            assertTrue(StartHarness.pumpUntil { sent(command) > before })
            // the app's commands answered, the status bar shows the base's status
            assertTrue(mode.name, StartHarness.pumpUntil { RalvirexMessenger.getPreviousCommand() == null && bar.statusModeLiveData.value?.mode == mode })
        }
        step(0, StatusBarViewModel.Mode.Online) { bar.startOnlineClicked() }
        step(982, StatusBarViewModel.Mode.Penalty) { bar.onShortBreakClicked() }
        assertEquals(0.toByte(), bar.statusModeLiveData.value!!.penaltyReason)   // a break, not a penalty
        step(981, StatusBarViewModel.Mode.Online) { bar.onFinishBreakClicked() }
        step(978, StatusBarViewModel.Mode.LongBreak) { bar.onLongBreakClicked() }
        step(981, StatusBarViewModel.Mode.Online) { bar.onFinishBreakClicked() }
        step(993, StatusBarViewModel.Mode.Offline) { bar.onFinishShiftClicked() }
    }

    /** "Yes" from the driver commands menu reaches the data channel as command 986. */
    @Test
    fun yesCommandIsSentToBase() {
        val main = MainScreen.open()
        MainScreen.overflowClick(main, DrawerItem.Yes)
        assertTrue(commandReachesBase(986))
    }

    /** Confirming the emergency from the toolbar's emergency menu sends command 999. */
    @Test
    fun emergencyConfirmIsSentToBase() {
        val main = MainScreen.open()
        main.onOptionsItemSelected(RoboMenuItem(DrawerItem.EmergencyIcon.menuId))
        MainScreen.overflowClick(main, DrawerItem.EmergencyConfirm)
        assertTrue(commandReachesBase(999))
    }

    /** The office phone entry dials the driver services number. */
    @Test
    fun officePhoneDialsDriverServices() {
        val main = MainScreen.open()
        ApiConfiguration.driverSettings.driverServicesTelNo = "01132 000000"
        MainScreen.overflowClick(main, DrawerItem.OfficePhone)
        val call = shadowOf(StartHarness.app).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("01132 000000", call.data!!.schemeSpecificPart)
    }

    /** The system identification entry opens its information page. */
    @Test
    fun systemIdentificationPageOpens() {
        val main = MainScreen.open()
        MainScreen.overflowClick(main, DrawerItem.SystemIdentification)
        assertEquals(FragmentDetail.SYSTEM_IDENTIFICATION_DETAIL, top(main))
    }

    /**
     * The journey breakdown, opened from the address bar on an accepted job, offers meet & greet on the pickup;
     * its page holds the passenger's name and destination.
     */
    @Test
    fun meetAndGreetFromTheJourneyBreakdown() {
        StartHarness.startStandIns { addProperty("features", DriverSettings.Features.MEET_AND_GREET.value) }
        val main = MainScreen.open()
        DriverService.get().offerJob(OffersTestSupport.job(5, 7005,
            OffersTestSupport.stage(StageType.PICKUP, "1 High St", true),
            OffersTestSupport.stage(StageType.DESTINATION, "9 Low Rd", true, Triple(JobController.StageTag.PASSENGER_NAME, "Ann Rider", true))), 30)
        StartHarness.pump()
        JobOfferController.acceptJob()
        DriverService.get().status(RalvirexStatus().apply { Status = RalvirexStatus.StatusType.BUSY })
        StartHarness.pump()
        val home = main.supportFragmentManager.findFragmentByTag(FragmentDetail.HOME_DETAIL.tag)!!.requireView()
        home.findViewById<View>(R.id.rlSecondaryAddressLayout).performClick()
        StartHarness.pump()
        val list = home.findViewById<RecyclerView>(R.id.lvJourneyBreakdownDetails)
        // the header, the two stages and the bottom row as the list binds them
        val rows = MainScreen.rows(list)
        assertEquals(listOf(View.VISIBLE, View.GONE), rows.subList(1, 3).map { it.findViewById<View>(R.id.meetGreetButton).visibility })
        rows[1].findViewById<View>(R.id.meetGreetButton).performClick()
        StartHarness.pump()
        val greet = main.supportFragmentManager.findFragmentByTag(FragmentDetail.MEET_GREET_DETAIL.tag)!!.requireView()
        assertEquals("Ann Rider\n9 Low Rd", greet.findViewById<TextView>(R.id.customer_name).text.toString())
    }

    /**
     * On an accepted job (no meter) the swipe bar sends arrived, picked up and dropped off at the via
     * to the data channel, at the destination hands the fare to the driver service, and the base's clear ends the job.
     */
    @Test
    fun jobWorkflowSwipesReachBase() {
        DriverService.get().config.Meter = RalvirexConfig.MeterConnection.NONE
        val main = MainScreen.open()
        DriverService.get().offerJob(OffersTestSupport.job(3, 7003,
            OffersTestSupport.stage(StageType.PICKUP, "1 High St", true),
            OffersTestSupport.stage(StageType.DESTINATION, "2 Mid Rd", true),
            OffersTestSupport.stage(StageType.DESTINATION, "3 Low Rd", true)), 30)
        StartHarness.pump()
        JobOfferController.acceptJob()
        DriverService.get().status(RalvirexStatus().apply { Status = RalvirexStatus.StatusType.BUSY })
        StartHarness.pump()
        val bar = SwipeToAcceptLayout(main)
        fun swipe(state: TaxiState) = assertEquals(state, TaxiStateController.currentState).also { TaxiStateController.onLayoutSwiped(bar, main) }

        swipe(TaxiState.DISPATCHED)
        assertTrue(commandReachesBase(996))
        DriverService.get().status(RalvirexStatus().apply { Status = RalvirexStatus.StatusType.BUSY; RingbackDone = true })
        StartHarness.pump()
        swipe(TaxiState.ARRIVED_AT_PICKUP)
        assertTrue(commandReachesBase(988))
        swipe(TaxiState.POB_DROPOFF)
        assertTrue(commandReachesBase(968))
        TaxiStateController.goToNextState()   // on to the last stage, as the base's stage answer does
        swipe(TaxiState.POB_DROPOFF)
        StartHarness.pump()
        swipe(TaxiState.ARRIVED_AT_DESTINATION)
        assertTrue(StartHarness.pumpUntil { DriverService.get().fares.isNotEmpty() })
        DriverService.get().status(RalvirexStatus().apply { Status = RalvirexStatus.StatusType.CLEAR })   // the base clears the job
        assertTrue(StartHarness.pumpUntil { TaxiStateController.currentState == TaxiState.MAIN })
    }

    /** A street pickup with two tariffs asks for one, then the internal meter on the service goes hired. */
    @Test
    fun streetPickupStartsTheMeterOnTheChosenTariff() {
        DriverService.get().tariffNames += listOf("Day", "Night")
        val main = MainScreen.open()
        MainScreen.overflowClick(main, DrawerItem.StreetPickup)
        val dialog = MainScreen.dialog(main, BaseInterrupt.InterruptTags.TARIFF_LIST)
        dialog.checkItem(1)
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        assertTrue(StartHarness.pumpUntil { DriverService.get().meter.State == RalvirexMeterState.Mode.HIRED })
        assertEquals("Night", DriverService.get().meter.TariffName)
    }

    /**
     * With the passenger on board and no destination yet, the home screen's destination search finds a place
     * through the Google web services (their stand-in) and the driver service gets it as the destination; the
     * next command, Add via from the overflow, then reaches the base.
     */
    @Test
    fun destinationSearchSendsTheChosenPlaceThenAddVia() {
        val main = MainScreen.open()
        DriverService.get().offerJob(OffersTestSupport.job(4, 7004,
            OffersTestSupport.stage(StageType.DESTINATION, "", true).apply { Latitude = 0; Longitude = 0 }), 30)
        StartHarness.pump()
        JobOfferController.acceptJob()
        DriverService.get().status(RalvirexStatus().apply { Status = RalvirexStatus.StatusType.BUSY_POB; RingbackDone = true })
        StartHarness.pump()
        val search = main.supportFragmentManager.findFragmentByTag(FragmentDetail.HOME_DETAIL.tag)!!.requireView()
            .findViewById<View>(R.id.floating_search_view)
        // the driver taps into the search bar (its focus event) and types
        search.findViewById<EditText>(R.id.search_bar_text).apply { onFocusChangeListener.onFocusChange(this, true); setText("station rd cockfosters") }
        val list = search.findViewById<RecyclerView>(R.id.suggestions_list)
        // the suggestion rows as the list binds them
        fun place() = MainScreen.rows(list).firstOrNull { (it as ViewGroup).children.any { t -> t is TextView && t.text.startsWith("40 Station Rd") } }
        assertTrue(StartHarness.pumpUntil { place() != null })
        place()!!.performClick()
        assertTrue(StartHarness.pumpUntil { DriverService.get().chosenDestination != null })
        assertEquals(51.6517, DriverService.get().chosenDestination.Latitude / 3_600_000.0, 1e-4)
        assertEquals(-0.1496, DriverService.get().chosenDestination.Longitude / 3_600_000.0, 1e-4)
        MainScreen.overflowClick(main, DrawerItem.AddVia)
        assertTrue(commandReachesBase(492))
    }
}
