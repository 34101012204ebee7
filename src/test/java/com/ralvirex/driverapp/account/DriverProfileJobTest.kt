package com.ralvirex.driverapp.account

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.offers.MainScreen
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.viewmodel.NavigationViewModel.FragmentDetail
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.dispatch.DispatchServer

/** Job 54 (its own app process: the licences controller lives once per process), from the app's start on the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class DriverProfileJobTest {

    @After
    fun closeMainScreen() = MainScreen.close()

    private fun MainActivity.shown(detail: FragmentDetail) = supportFragmentManager.findFragmentByTag(detail.tag)!!.requireView()

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /** Job 54: the drawer header opens the driver's profile; its licences list each licence with its number, an expired one flagged. */
    @Test
    fun profileLicencesExpiredFlagged() {
        StartHarness.startStandIns()
        DispatchServer.store().system().addProperty("apiVersion", 68) // licences are kept from web API version 64
        DispatchServer.store().record("detailslookup").asJsonObject["editableProperties"].asJsonArray
            .map { it.asJsonObject }.single { it["propertyName"].asString == "badgeExpiryDate" }
            .addProperty("currentValue", "30/11/2026 00:00:00")
        val main = MainScreen.open()
        main.findViewById<MaterialDrawerSliderView>(R.id.slider_start).headerView!!.findViewById<View>(R.id.driver_view).performClick()
        StartHarness.pump()
        val profile = main.shown(FragmentDetail.DRIVER_PROFILE_DETAIL)
        profile.findViewById<View>(R.id.licence_card).performClick()
        StartHarness.pump()
        val list = main.shown(FragmentDetail.DRIVER_PROFILE_LICENCES_DETAIL).findViewById<RecyclerView>(R.id.licences)
        @Suppress("UNCHECKED_CAST") val licences = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        StartHarness.pumpUntil { licences.itemCount == 2 }
        // each row as the list binds it
        val rows = (0 until licences.itemCount).map { i -> licences.createViewHolder(list, licences.getItemViewType(i)).also { licences.bindViewHolder(it, i) }.itemView }
        assertEquals(listOf("Badge" to "B1001", "Driving licence" to "DRIVE1001"), rows.map { text(it, R.id.card_title) to text(it, R.id.number) })
        assertEquals(listOf(true, false), rows.map { text(it, R.id.description) == main.getString(R.string.expired) })
    }
}
