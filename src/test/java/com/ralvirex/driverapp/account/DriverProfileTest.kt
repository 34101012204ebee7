package com.ralvirex.driverapp.account

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.google.gson.JsonArray
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.data.DrawerItem
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.interrupt.BaseInterrupt.InterruptTags
import com.ralvirex.driverapp.offers.MainScreen
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.viewmodel.NavigationViewModel.FragmentDetail
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.dispatch.DispatchServer
import java.io.File

/** The driver's profile and office documents from the app's start on the stand-ins, at web API version 68 (kept by the stand-in for the class's later tests, hence a class of their own). */
@RunWith(RobolectricTestRunner::class)
class DriverProfileTest {

    @After
    fun closeMainScreen() = MainScreen.close()

    private fun MainActivity.shown(detail: FragmentDetail) = supportFragmentManager.findFragmentByTag(detail.tag)!!.requireView()

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /** The driver's profile, opened from the drawer header of the main screen reached from the app's start (after [data] is set). */
    private fun openProfile(data: () -> Unit = {}): MainActivity {
        StartHarness.startStandIns()
        DispatchServer.store().system().addProperty("apiVersion", 68) // licences are kept from web API version 64
        data()
        val main = MainScreen.open()
        main.findViewById<MaterialDrawerSliderView>(R.id.slider_start).headerView!!.findViewById<View>(R.id.driver_view).performClick()
        StartHarness.pump()
        return main
    }

    /** The profile's licences list, each row as the list binds it (once both licences are in). */
    private fun licenceRows(main: MainActivity): List<View> {
        val list = main.shown(FragmentDetail.DRIVER_PROFILE_LICENCES_DETAIL).findViewById<RecyclerView>(R.id.licences)
        StartHarness.pumpUntil { list.adapter!!.itemCount == 2 }
        return MainScreen.rows(list)
    }

    /** The drawer header opens the driver's profile; its licences list each licence with its number, an expired one flagged. */
    @Test
    fun profileLicencesExpiredFlagged() {
        val main = openProfile {
            DispatchServer.store().record("detailslookup").asJsonObject["editableProperties"].asJsonArray
                .map { it.asJsonObject }.single { it["propertyName"].asString == "badgeExpiryDate" }
                .addProperty("currentValue", "30/11/2026 00:00:00")
        }
        main.shown(FragmentDetail.DRIVER_PROFILE_DETAIL).findViewById<View>(R.id.licence_card).performClick()
        StartHarness.pump()
        val rows = licenceRows(main)
        assertEquals(listOf("Badge" to "B1001", "Driving licence" to "DRIVE1001"), rows.map { text(it, R.id.card_title) to text(it, R.id.number) })
        assertEquals(listOf(true, false), rows.map { text(it, R.id.description) == main.getString(R.string.expired) })
    }

    /** An edited mobile number is sent from the driver details for the office and shown there as pending. */
    @Test
    fun profileEditSent() {
        val main = openProfile { DispatchServer.store().record("settings").asJsonObject.addProperty("mobileNumberIsEditable", true) }
        main.shown(FragmentDetail.DRIVER_PROFILE_DETAIL).findViewById<View>(R.id.detail_card).performClick()
        StartHarness.pump()
        val details = main.shown(FragmentDetail.DRIVER_PROFILE_DETAILS_DETAIL)
        details.findViewById<EditText>(R.id.mobile_no_value).setText("+447700900123")
        details.findViewById<View>(R.id.confirm).performClick()

        assertTrue(StartHarness.pumpUntil { details.findViewById<View>(R.id.mobile_no_status).visibility == View.VISIBLE })
        val sent = DispatchServer.store().record("details/1001").asJsonObject["pendingUpdates"].asJsonArray.map { it.asJsonObject }.single { it["updatedField"].asString == "Mobile" }
        assertEquals("+447700900123", sent["newValue"].asString)
        assertEquals("+447700900123", text(details, R.id.mobile_no_value))
    }

    /** A new photo of the driving licence, picked from the gallery, is uploaded and sent with the licence, which the list then shows pending. */
    @Test
    fun licencePhotoUploaded() {
        val main = openProfile()
        main.shown(FragmentDetail.DRIVER_PROFILE_DETAIL).findViewById<View>(R.id.licence_card).performClick()
        StartHarness.pump()
        licenceRows(main)[1].findViewById<View>(R.id.card).performClick()
        StartHarness.pump()
        val licence = main.shown(FragmentDetail.DRIVER_PROFILE_LICENCE_DETAIL)
        licence.findViewById<View>(R.id.select_document_container).performClick()
        val pick = shadowOf(main).nextStartedActivityForResult
        val photo = File(main.cacheDir, "licence.png").also { f -> f.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        licence.findViewById<View>(R.id.submit).performClick()

        assertTrue(StartHarness.pumpUntil { licence.findViewById<View>(R.id.upload_success).visibility == View.VISIBLE })
        val upload = DispatchServer.store().record("uploads").asJsonArray.map { it.asJsonObject }.single { it["path"].asString == "uploadpicture" }
        assertTrue(upload["fileName"].asString.startsWith("Driving licence-") && upload["bytes"].asInt > 0)
        val sent = DispatchServer.store().record("details/1001").asJsonObject["pendingUpdates"].asJsonArray.map { it.asJsonObject }.single { it["updatedField"].asString == "licenceExpiryDate" }
        assertEquals(DispatchServer.store().record("uploadpicture").asInt - 1, sent["attachmentId"].asInt)
        assertEquals(R.drawable.circle_pending, shadowOf(licenceRows(main)[1].findViewById<ImageView>(R.id.status).drawable).createdFromResId)
    }

    /** The drawer's documents entry lists the office documents; the first is read and accepted. */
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

    /** A document the office fails to send offers a retry; "yes" asks the office for it once more, not twice. */
    @Test
    fun officeDocumentRetriedOnce() {
        StartHarness.startStandIns()
        DispatchServer.store().system().addProperty("apiVersion", 68)
        val main = MainScreen.open()
        MainScreen.drawerClick(main, DrawerItem.NavigationDriverDocuments)
        val list = main.shown(FragmentDetail.DRIVER_DOCUMENTS).findViewById<RecyclerView>(R.id.driver_documents_recycler_view)
        StartHarness.pumpUntil { list.findViewHolderForAdapterPosition(0) != null }
        fun reads() = DispatchServer.store().requests().count { it.method == "GET" && it.path.equals("/api/driverapp/officedocuments/1", true) }
        val before = reads()
        val documents = DispatchServer.store().record("officedocuments")
        DispatchServer.store().putRecord("officedocuments", JsonArray()) // the first read fails
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.card).performClick()
        assertTrue(StartHarness.pumpUntil { main.supportFragmentManager.findFragmentByTag(InterruptTags.WEBAPI_CONNECTION_RETRY.name) != null })
        DispatchServer.store().putRecord("officedocuments", documents)
        MainScreen.dialog(main, InterruptTags.WEBAPI_CONNECTION_RETRY).getActionButton(WhichButton.POSITIVE).performClick()

        val document = main.shown(FragmentDetail.DRIVER_DOCUMENTS_DETAILS)
        assertTrue(StartHarness.pumpUntil { text(document, R.id.driver_document_text).isNotBlank() })
        StartHarness.pump(1000)
        assertEquals(2, reads() - before)
    }
}
