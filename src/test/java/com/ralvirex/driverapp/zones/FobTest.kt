package com.ralvirex.driverapp.zones

import android.view.View
import androidx.startup.AppInitializer
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
import com.ralvirex.driverapp.businesslogic.storage.SharedPreferencesInitializer
import com.ralvirex.driverapp.controllers.FobController
import com.ralvirex.driverapp.offers.MainScreen
import com.ralvirex.driverapp.offers.OffersTestSupport
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.viewmodel.NavigationViewModel.FragmentDetail
import com.ralvirex.driverservice.IRalvirexService.AcceptOrReject
import com.ralvirex.driverservice.RalvirexJob.StageType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.dispatch.DispatchServer
import stubs.mono.DriverService

/**
 * Follow-on bookings: one assigned to the driver is fetched, shown and kept across restarts, then
 * removed on the server, which clears it; a follow-on offer opens the follow-on map.
 */
@RunWith(RobolectricTestRunner::class)
class FobTest {
    private val web = WebApiOnStandIn()

    @Before
    fun setUp() {
        AppInitializer.getInstance(RuntimeEnvironment.getApplication()).initializeComponent(SharedPreferencesInitializer::class.java)
        web.start()
    }

    @After
    fun tearDown() {
        MainScreen.close()
        web.stop()
    }

    private fun waitFor(done: () -> Boolean) = web.waitFor(done)

    @Test
    fun assignedFobIsShownKeptAndRemoved() {
        // The controller attaches itself once, to the web API connection of the first app that used it.
        WebAPIConnection.attach(FobController)
        val logOn = WebAPIConnection.authenticate()
        waitFor { logOn in web.answers }

        FobController.onJobAssigned(9001L)
        waitFor { FobController.booking != null }
        assertEquals(9001L, FobController.booking!!.bookingID)
        assertEquals(true, FobController.showHasAssignedJob.value)
        assertTrue(SettingsController.storedBooking!!.contains("9001"))

        FobController.removeFob(9001L)
        waitFor { FobController.loading.value == false }
        assertEquals(true, FobController.hasRemovedJob.value)
        assertEquals(false, FobController.showHasAssignedJob.value)
        assertNull(SettingsController.storedBooking)
        assertTrue(DispatchServer.store().requests().any { it.path.endsWith("followonbooking/remove/9001") })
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
