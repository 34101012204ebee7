package com.ralvirex.driverapp.account

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralvirex.driverapp.data.DrawerItem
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

/** Job 55 from the app's start on the stand-ins, at web API version 68 (kept by the stand-in for the class's later tests, hence a class of its own). */
@RunWith(RobolectricTestRunner::class)
class DriverDocumentsJobTest {

    @After
    fun closeMainScreen() = MainScreen.close()

    private fun MainActivity.shown(detail: FragmentDetail) = supportFragmentManager.findFragmentByTag(detail.tag)!!.requireView()

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /** Job 55: the drawer's documents entry lists the office documents; the first is read and accepted. */
    @Test
    fun officeDocumentReadAndAccepted() {
        StartHarness.startStandIns()
        DispatchServer.store().system().addProperty("apiVersion", 68) // the entry shows from web API version 68
        val main = MainScreen.open()
        MainScreen.drawerClick(main, DrawerItem.NavigationDriverDocuments)
        val list = main.shown(FragmentDetail.DRIVER_DOCUMENTS).findViewById<RecyclerView>(R.id.driver_documents_recycler_view)
        StartHarness.pumpUntil { list.findViewHolderForAdapterPosition(0) != null }
        assertEquals(2, list.adapter!!.itemCount)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.card).performClick()
        StartHarness.pump()
        val document = main.shown(FragmentDetail.DRIVER_DOCUMENTS_DETAILS)
        val accept = document.findViewById<View>(R.id.accept_terms)
        StartHarness.pumpUntil { accept.isEnabled }
        assertEquals("Be polite. Drive safely. Keep the vehicle clean.", text(document, R.id.driver_document_text).trim())
        accept.performClick()

        StartHarness.pumpUntil { main.supportFragmentManager.findFragmentByTag(FragmentDetail.DRIVER_DOCUMENTS_DETAILS.tag) == null }
        assertEquals(true, DispatchServer.store().record("officedocuments").asJsonArray[0].asJsonObject["accepted"].asBoolean)
    }
}
