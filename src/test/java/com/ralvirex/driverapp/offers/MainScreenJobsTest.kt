package com.ralvirex.driverapp.offers

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.adapter.PrebookingsRecyclerAdapter
import com.ralvirex.driverapp.businesslogic.base.utils.DriverSettings
import com.ralvirex.driverapp.fragment.AutoApproveQuestionFragment
import com.ralvirex.driverapp.fragment.JobCodeBookingsListFragment
import com.ralvirex.driverapp.fragment.SignatureCaptureFragment
import com.ralvirex.driverapp.fragment.prebooking.PrebookingsFragment
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.util.Connection
import com.ralvirex.driverapp.viewmodel.MainNetworkViewModel
import com.ralvirex.driverapp.viewmodel.NavigationViewModel.FragmentDetail
import com.ralvirex.driverservice.RalvirexJob.StageType
import org.junit.Assert.assertNotNull
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.dispatch.DispatchServer
import stubs.mono.DriverService

/** Signature, auto-approve, pre-allocated jobs and job code search, on the main screen reached from the app's start with the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class MainScreenJobsTest {

    @After
    fun closeMainScreen() = MainScreen.close()

    private fun <T> shown(main: com.ralvirex.driverapp.MainActivity, detail: FragmentDetail): T? {
        @Suppress("UNCHECKED_CAST")
        return main.supportFragmentManager.findFragmentByTag(detail.tag) as T?
    }

    /** The signature drawn on the capture screen is handed to the driver service. */
    @Test
    fun signatureCapturedIsGivenToTheService() {
        val main = MainScreen.open()
        main.showSigCapture("Ann Rider")
        StartHarness.pump()
        val screen = shown<SignatureCaptureFragment>(main, FragmentDetail.SIG_CAPTURE_DETAIL)!!
        val ink = screen.rootView!!.findViewById<View>(R.id.ink)
        val t = SystemClock.uptimeMillis()
        ink.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        ink.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 60f, 40f, 0))
        ink.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 90f, 80f, 0))
        screen.rootView!!.findViewById<View>(R.id.btnAccept).performClick()
        StartHarness.pump()
        assertTrue(DriverService.get().signature!!.isNotEmpty())
    }

    /** An auto-approve question from the service opens the question screen on the current job. */
    @Test
    fun autoApproveQuestionOpensTheQuestionScreen() {
        val main = MainScreen.open()
        DriverService.get().offerJob(OffersTestSupport.job(2, 7001,
            OffersTestSupport.stage(StageType.PICKUP, "1 High St", true)), 30)
        StartHarness.pump()
        com.ralvirex.driverapp.controllers.JobOfferController.acceptJob()
        StartHarness.pump()
        Connection.getServiceObserver().onAutoApproveDriverQuery("Was the passenger there?",
            listOf("Yes", "No"), null, null, 0)
        StartHarness.pump()
        assertNotNull(shown<AutoApproveQuestionFragment>(main, FragmentDetail.AUTO_APPROVE_QUESTION_DETAIL))
    }

    /**
     * A new pre-allocated job fetched from the web API is announced in a notification, which opens the
     * prebookings on the jobs assigned ahead.
     */
    @Test
    fun preAllocatedJobIsAnnounced() {
        StartHarness.startStandIns()
        val store = DispatchServer.store()
        store.putRecord("settings", store.record("settings")!!.asJsonObject.apply { addProperty("commands", DriverSettings.CommandTypes.JOB_PREVIEW.value) })
        val main = MainScreen.open()
        // The base assigns the driver a second job ahead (a copy of jobpreview.json's 6001, as 6002) and tells the service.
        val assigned = store.record("jobpreview")!!.asJsonArray
        assigned.add(assigned[0].deepCopy().asJsonObject.apply { addProperty("bookingID", 6002) })
        store.putRecord("jobpreview", assigned)
        StartHarness.app.service.notifyNewPreAllocatedJob()
        val nm = StartHarness.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val title = main.getString(R.string.new_pre_allocated_job_notif_title)
        fun announced() = shadowOf(nm).allNotifications.firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TITLE) == title }
        assertTrue(StartHarness.pumpUntil { announced() != null })

        // the driver taps the notification
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, shadowOf(announced()!!.contentIntent).savedIntent)
        assertTrue(StartHarness.pumpUntil {
            val screen = shown<PrebookingsFragment>(main, FragmentDetail.PREBOOKINGS_DETAIL)?.view
            (screen?.findViewById<RecyclerView>(R.id.prebookings_recycler_view)?.adapter as PrebookingsRecyclerAdapter?)?.data?.map { it.bookingID } == listOf(6001L, 6002L)
        })
    }

    /** A job code search lists the matching booking from the web API. */
    @Test
    fun jobCodeSearchListsTheBooking() {
        val main = MainScreen.open()
        ViewModelProvider(main)[MainNetworkViewModel::class.java].startJobCodeSearch("TX7001")
        assertTrue(StartHarness.pumpUntil {
            shown<JobCodeBookingsListFragment>(main, FragmentDetail.JOB_CODE_LIST_DETAIL) != null ||
                shown<Any>(main, FragmentDetail.JOB_CODE_BOOKING_MAIN_DETAIL) != null
        })
    }
}
