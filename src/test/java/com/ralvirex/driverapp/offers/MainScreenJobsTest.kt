/*
 * Drives the main activity under Robolectric through job flows that arrive from DriverService's
 * observer, a notification or the overflow menu. Each test opens the screen with MainScreen.open,
 * triggers an event, and calls StartHarness.pump or pumpUntil so queued work runs before it looks
 * up fragments by their FragmentDetail tag. The shown helper finds a fragment by tag, and the draw
 * helper feeds one touch stroke into an ink view. searchJobCode edits DispatchServer's store
 * before it opens the screen, so those records are in place when the app first reads them.
 */
package com.ralvirex.driverapp.offers

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.afollestad.materialdialogs.WhichButton
import com.google.gson.JsonArray
import com.afollestad.materialdialogs.actions.getActionButton
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.data.DrawerItem
import com.ralvirex.driverapp.interrupt.BaseInterrupt.InterruptTags
import com.ralvirex.driverapp.fragment.AutoApprovePhotoFragment
import com.ralvirex.driverapp.adapter.PrebookingsRecyclerAdapter
import com.ralvirex.driverapp.businesslogic.base.utils.DriverSettings
import com.ralvirex.driverapp.fragment.AutoApproveQuestionFragment
import com.ralvirex.driverapp.fragment.AutoApproveSignatureFragment
import com.ralvirex.driverapp.fragment.JobCodeBookingsListFragment
import com.ralvirex.driverapp.fragment.SignatureCaptureFragment
import com.ralvirex.driverapp.fragment.prebooking.PrebookingsFragment
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.viewmodel.NavigationViewModel.FragmentDetail
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.dispatch.DispatchServer
import stubs.dispatch.Store
import stubs.mono.DriverService
import java.io.File

/**
 * Auto-approve queries, signatures, pre-allocated jobs and job code search, on the main screen reached from the
 * app's start with the stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
class MainScreenJobsTest {

    /**
     * JUnit runs this after every test, passing or failing, so MainScreen.close is still reached
     * when an assertion stops a test midway.
     */
    @After
    fun closeMainScreen() = MainScreen.close()

    /**
     * Returns the fragment added under detail.tag, or null when none is added. The cast is
     * unchecked, so a wrong T only fails where the caller uses the result; callers that only test
     * presence pass Any or Fragment.
     */
    private fun <T> shown(main: com.ralvirex.driverapp.MainActivity, detail: FragmentDetail): T? {
        @Suppress("UNCHECKED_CAST")
        return main.supportFragmentManager.findFragmentByTag(detail.tag) as T?
    }

    /**
     * One stroke from (10,10) through (60,40) to (90,80), with event times 0, 20 and 40 ms after
     * t.
     */
    private fun draw(ink: View) {
        // All three events share downTime t, so the view reads them as a single gesture.
        val t = SystemClock.uptimeMillis()
        ink.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        ink.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 60f, 40f, 0))
        ink.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 90f, 80f, 0))
    }

    /** The signature drawn on the capture screen is handed to the driver service. */
    @Test
    fun signatureCapturedIsGivenToTheService() {
        val main = MainScreen.open()
        // Pumped before the lookup so the fragment transaction has committed and findFragmentByTag
        // can see it.
        main.showSigCapture("Ann Rider")
        StartHarness.pump()
        val screen = shown<SignatureCaptureFragment>(main, FragmentDetail.SIG_CAPTURE_DETAIL)!!
        draw(screen.rootView!!.findViewById(R.id.ink))
        // Accepting, then pumping, lets the signature reach DriverService before the assertion
        // reads it.
        screen.rootView!!.findViewById<View>(R.id.btnAccept).performClick()
        StartHarness.pump()
        assertTrue(DriverService.get().signature!!.isNotEmpty())
    }

    /** An auto-approve query walks question, photo and signature; the last step closes it and a later query is shown. */
    @Test
    fun autoApproveQueryClosesAndTheNextIsShown() {
        val main = MainScreen.open()
        val service = DriverService.get()
        // The query is raised only after booking 7001 is accepted with the passenger on board.
        OffersTestSupport.acceptedJobOnBoard(service, 7001)
        StartHarness.pump()
        // Both the photo and signature prompts are non-null here, so the flow runs question, then
        // photo, then signature.
        service.observer.onAutoApproveDriverQuery("Was the passenger there?", listOf("Yes", "No"), "Photo of the drop-off", "Passenger's signature", 0)
        StartHarness.pump()
        val question = shown<AutoApproveQuestionFragment>(main, FragmentDetail.AUTO_APPROVE_QUESTION_DETAIL)!!.rootView!!
        // The typed answer matches one of the offered answers.
        question.findViewById<EditText>(R.id.reason_text).setText("Yes")
        question.findViewById<View>(R.id.complete_container).performClick()
        StartHarness.pump()
        val photo = shown<AutoApprovePhotoFragment>(main, FragmentDetail.AUTO_APPROVE_PHOTO_DETAIL)!!.rootView!!
        // Tapping the photo view starts an activity for result, and Robolectric records it for the
        // next line.
        photo.findViewById<View>(R.id.photo).performClick()
        val pick = shadowOf(main).nextStartedActivityForResult
        val file = File(main.cacheDir, "drop-off.png").also { f -> f.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // Answers that request with RESULT_OK and a file Uri pointing to a 40x30 PNG written into
        // cacheDir, as a picker would.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        photo.findViewById<View>(R.id.complete_container).performClick()
        // pumpUntil's result is asserted, so a timeout fails here instead of at the !! on the next
        // line.
        assertTrue(StartHarness.pumpUntil { shown<AutoApproveSignatureFragment>(main, FragmentDetail.AUTO_APPROVE_SIGNATURE_DETAIL) != null })
        val signature = shown<AutoApproveSignatureFragment>(main, FragmentDetail.AUTO_APPROVE_SIGNATURE_DETAIL)!!.rootView!!
        draw(signature.findViewById(R.id.sig))
        signature.findViewById<View>(R.id.complete_container).performClick()
        // The last step must leave isAutoApproveOpen false before the second query is raised.
        assertTrue(StartHarness.pumpUntil { !main.isAutoApproveOpen() })

        // This query has null photo and signature prompts, and the test checks only that its
        // question step appears.
        service.observer.onAutoApproveDriverQuery("Any luggage left?", listOf("Yes", "No"), null, null, 0)
        StartHarness.pump()
        assertNotNull(shown<AutoApproveQuestionFragment>(main, FragmentDetail.AUTO_APPROVE_QUESTION_DETAIL))
    }

    /**
     * A new pre-allocated job fetched from the web API is announced in a notification, which opens the
     * prebookings on the jobs assigned ahead.
     */
    @Test
    fun preAllocatedJobIsAnnounced() {
        // Sets JOB_PREVIEW as the commands property; the returned store is where the jobpreview
        // record is read from.
        val store = StartHarness.startStandIns { addProperty("commands", DriverSettings.CommandTypes.JOB_PREVIEW.value) }
        val main = MainScreen.open()
        // The base assigns the driver a second job ahead (a copy of jobpreview.json's 6001, as 6002) and tells the service.
        val assigned = store.record("jobpreview")!!.asJsonArray
        // deepCopy keeps element 0 at 6001 while the copy's bookingID is changed to 6002.
        assigned.add(assigned[0].deepCopy().asJsonObject.apply { addProperty("bookingID", 6002) })
        // The two-element array is written back before the service is told, so the fetch sees both
        // jobs.
        store.putRecord("jobpreview", assigned)
        StartHarness.app.service.notifyNewPreAllocatedJob()
        val nm = StartHarness.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val title = main.getString(R.string.new_pre_allocated_job_notif_title)
        // Matches on EXTRA_TITLE against the localized title, so other notifications are ignored.
        fun announced() = shadowOf(nm).allNotifications.firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TITLE) == title }
        assertTrue(StartHarness.pumpUntil { announced() != null })

        // the driver taps the notification
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, shadowOf(announced()!!.contentIntent).savedIntent)
        assertTrue(StartHarness.pumpUntil {
            val screen = shown<PrebookingsFragment>(main, FragmentDetail.PREBOOKINGS_DETAIL)?.view
            (screen?.findViewById<RecyclerView>(R.id.prebookings_recycler_view)?.adapter as PrebookingsRecyclerAdapter?)?.data?.map { it.bookingID } == listOf(6001L, 6002L)
        })
    }

    /** On a job, the overflow's job code search asks for the code and lists the matching booking from the web API. */
    @Test
    fun jobCodeSearchListsTheBooking() {
        val main = searchJobCode("TX7001")
        assertTrue(StartHarness.pumpUntil {
            // Either a list of matches or a single booking's screen counts as the search being
            // handled.
            shown<JobCodeBookingsListFragment>(main, FragmentDetail.JOB_CODE_LIST_DETAIL) != null ||
                shown<Any>(main, FragmentDetail.JOB_CODE_BOOKING_MAIN_DETAIL) != null
        })
        // Reads the last request whose path ends in jobcodesearch, and its query must carry
        // exactly the typed code.
        assertEquals("code=TX7001", DispatchServer.store().requests().last { it.path.endsWith("jobcodesearch") }.query)
    }

    /** A booking found by its job code that names no passenger still opens its details. */
    @Test
    fun jobCodeBookingWithoutPassengersOpens() {
        // Runs before the screen opens, replacing passengers on the first activebooking record
        // with an empty array.
        val main = searchJobCode("TX7001") { it.record("activebooking").asJsonArray[0].asJsonObject.add("passengers", JsonArray()) }
        assertTrue(StartHarness.pumpUntil {
            // A bound adapter on mRecycler shows that the booking's details screen was built
            // despite having no passengers.
            shown<Fragment>(main, FragmentDetail.JOB_CODE_BOOKING_MAIN_DETAIL)?.view?.findViewById<RecyclerView>(R.id.mRecycler)?.adapter != null
        })
    }

    /** Opens the main screen on a job, with the stand-ins' records [change]d, and searches [code] from the overflow's job code search. */
    private fun searchJobCode(code: String, change: (Store) -> Unit = {}): com.ralvirex.driverapp.MainActivity {
        StartHarness.startStandIns()
        val store = DispatchServer.store()
        store.system().addProperty("apiVersion", 52)   // job code search from web API version 52, with its feature
        // Gson's addProperty replaces any existing features value, leaving only the
        // JOB_CODE_SEARCH flag.
        store.record("settings").asJsonObject.addProperty("features", DriverSettings.Features.JOB_CODE_SEARCH.value)
        // Runs after the edits above, so it can override them, and before the app reads the store.
        change(store)
        val main = MainScreen.open()
        OffersTestSupport.acceptedJobOnBoard(DriverService.get(), 7001)
        // Waits until the overflow item counts as visible on the home detail; the assertion makes
        // a timeout fail here rather than at the click.
        assertTrue(StartHarness.pumpUntil { DrawerItem.JobCodeSearch.isVisible(FragmentDetail.HOME_DETAIL) })

        MainScreen.overflowClick(main, DrawerItem.JobCodeSearch)
        val dialog = MainScreen.dialog(main, InterruptTags.INPUT_TEXT)
        dialog.findViewById<EditText>(R.id.input).setText(code)
        // Nothing is pumped here; each caller waits for its own result with pumpUntil.
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        return main
    }
}
