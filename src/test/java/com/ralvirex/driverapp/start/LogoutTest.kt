package com.ralvirex.driverapp.start

import android.view.View
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.data.DrawerItem
import com.ralvirex.driverapp.offers.MainScreen
import com.ralvirex.driverservice.RalvirexStatus
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.dispatch.DispatchServer
import stubs.mono.DriverService
import java.util.BitSet

/** Logout: a class of its own, as the app ends its process after a logout. */
@RunWith(RobolectricTestRunner::class)
class LogoutTest {

    /** Logout in the drawer of a driver off shift ends the web-API session on the dispatch stand-in and signs the driver out. */
    @Test
    fun logoutInTheDrawerSignsTheDriverOut() {
        val main = MainScreen.open()
        // The driver starts on shift (CLEAR), where the app keeps Logout closed: the base reports the shift finished.
        DriverService.get().status(RalvirexStatus().apply {
            Status = RalvirexStatus.StatusType.NOT_WORKING; CompletedJobStages = BitSet(); DriverCallsign = ""; VehicleCallsign = ""; ZoneName = ""
        })
        StartHarness.pump()
        val drawer = main.findViewById<MaterialDrawerSliderView>(R.id.slider_start)
        val logout = (drawer.stickyDrawerItems + drawer.itemAdapter.adapterItems).first { it.identifier == DrawerItem.Logout.id } as PrimaryDrawerItem
        logout.onDrawerItemClickListener!!.invoke(View(main), logout, 0)

        // Stops at the app's logout message: the app shuts its process down 500 ms later.
        assertTrue(StartHarness.pumpUntil(10_000, 20) { ShadowToast.getTextOfLatestToast() == main.getString(R.string.logout_message) })
        assertNull(ApiConfiguration.accountID)
        assertTrue(DispatchServer.store().requests().any { it.path.endsWith("/logout") })
    }
}
