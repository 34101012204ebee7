package com.ralvirex.driverapp.zones

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
import com.ralvirex.driverapp.offers.MainScreen
import com.ralvirex.driverapp.offers.OffersTestSupport
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.view.layout.frame.SwipeToRejectLayout
import com.ralvirex.driverapp.viewmodel.NavigationViewModel.FragmentDetail
import com.ralvirex.driverservice.IRalvirexService.AcceptOrReject
import com.ralvirex.driverservice.RalvirexJob.StageType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import stubs.dispatch.DispatchServer
import stubs.mono.DriverService

/**
 * A follow-on booking the base assigns to the driver on a job: the job screen's "Fob assigned" bar opens its
 * details, which stay open until the driver swipes the booking away; the server then removes it and the app
 * forgets it; a follow-on offer opens the follow-on map.
 */
@RunWith(RobolectricTestRunner::class)
class FobTest {

    @After
    fun closeMainScreen() = MainScreen.close()

    @Test
    fun assignedFobDetailsStayOpenUntilTheDriverRemovesIt() {
        val main = MainScreen.open()
        val service = DriverService.get()
        OffersTestSupport.acceptedJobOnBoard(service, 7001)
        StartHarness.pump()
        service.observer.onBookingNotification(1, 9001)
        val bar = main.findViewById<View>(R.id.messageContainer)
        assertTrue(StartHarness.pumpUntil { bar.isShown && main.findViewById<TextView>(R.id.messageTitle).text == main.getString(R.string.fob_assigned) })
        assertTrue(SettingsController.storedBooking!!.contains("9001"))

        // The details' close button counts down 10 s; frames take the pump's time, as on a device, rather than
        // moving the clock on by themselves (Robolectric's default), which runs any countdown out in one pump
        ShadowChoreographer.setPaused(true)
        bar.performClick()
        StartHarness.pump(3000)
        val details = main.supportFragmentManager.findFragmentByTag(FragmentDetail.FOB_DETAIL.tag)
        assertNotNull(details)
        val stages = details!!.requireView().findViewById<ViewGroup>(R.id.job_stages)
        assertTrue(stages.getChildAt(0).findViewById<TextView>(R.id.stage_extras).text.contains("Sam Rider"))

        details.requireView().findViewById<SwipeToRejectLayout>(R.id.fob_eligible_swipe).onLayoutSwiped(main)
        assertTrue(StartHarness.pumpUntil { main.supportFragmentManager.findFragmentByTag(FragmentDetail.FOB_DETAIL.tag) == null })
        assertTrue(DispatchServer.store().requests().any { it.path.endsWith("followonbooking/remove/9001") })
        assertNull(SettingsController.storedBooking)
    }

    @Test
    fun fobDetailsShowTheFlightNumberBesideTheJobTypes() {
        val main = MainScreen.open()
        val service = DriverService.get()
        DispatchServer.store().record("followonbooking")!!.asJsonArray[0].asJsonObject.run {
            addProperty("flightNumber", "BA123"); addProperty("capabilities", "Estate")
        }
        OffersTestSupport.acceptedJobOnBoard(service, 7001)
        StartHarness.pump()
        service.observer.onBookingNotification(1, 9001)
        val bar = main.findViewById<View>(R.id.messageContainer)
        assertTrue(StartHarness.pumpUntil { bar.isShown && main.findViewById<TextView>(R.id.messageTitle).text == main.getString(R.string.fob_assigned) })

        ShadowChoreographer.setPaused(true)
        bar.performClick()
        StartHarness.pump(3000)
        val details = main.supportFragmentManager.findFragmentByTag(FragmentDetail.FOB_DETAIL.tag)!!
        val extras = details.requireView().findViewById<ViewGroup>(R.id.job_stages).getChildAt(0)
            .findViewById<TextView>(R.id.stage_extras).text.lines()
        assertTrue(extras.contains("${main.getString(R.string.job_types)}: Estate"))
        assertTrue(extras.contains("${main.getString(R.string.flight_number)}: BA123"))
    }

    /** A follow-on offer from the base opens the follow-on map on the main screen; its OK accepts the job. */
    @Test
    fun followOnOfferOpensTheMapWhoseOkAcceptsIt() {
        val main = MainScreen.open()
        val service = DriverService.get()
        service.offerJob(OffersTestSupport.job(2, 7001, OffersTestSupport.stage(StageType.PICKUP, "1 High St", true),
            OffersTestSupport.stage(StageType.DESTINATION, "9 Low Rd", true)).apply { MiscFlags = 0x020 }, 30) // follow-on booking
        StartHarness.pump()
        val map = main.supportFragmentManager.findFragmentByTag(FragmentDetail.FOB_MAP.tag)!!.requireView()
        val ok = map.findViewById<View>(R.id.fob_map_count_down_card)
        assertEquals(View.VISIBLE, ok.visibility)
        ok.performClick()
        assertTrue(StartHarness.pumpUntil { service.jobAnswers.isNotEmpty() })
        assertEquals(AcceptOrReject.ACCEPT, service.jobAnswers.last()[1])
    }
}
