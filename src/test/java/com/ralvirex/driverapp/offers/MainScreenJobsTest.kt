package com.ralvirex.driverapp.offers

import android.app.NotificationManager
import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.fragment.AutoApproveQuestionFragment
import com.ralvirex.driverapp.fragment.JobCodeBookingsListFragment
import com.ralvirex.driverapp.fragment.SignatureCaptureFragment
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
import stubs.mono.DriverService

/** Jobs 31-34, on the main screen reached from the app's start with the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class MainScreenJobsTest {

    @After
    fun closeMainScreen() = MainScreen.close()

    private fun <T> shown(main: com.ralvirex.driverapp.MainActivity, detail: FragmentDetail): T? {
        @Suppress("UNCHECKED_CAST")
        return main.supportFragmentManager.findFragmentByTag(detail.tag) as T?
    }

    /** Job 32: the signature drawn on the capture screen is handed to the driver service. */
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

    /** Job 31: an auto-approve question from the service opens the question screen on the current job. */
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

    /** Job 33: a new pre-allocated job fetched from the web API is announced in a notification. */
    @Test
    fun preAllocatedJobIsAnnounced() {
        MainScreen.open()
        StartHarness.app.service.notifyNewPreAllocatedJob()
        val nm = StartHarness.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertTrue(StartHarness.pumpUntil { shadowOf(nm).allNotifications.isNotEmpty() })
    }

    /** Job 34: a job code search lists the matching booking from the web API. */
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
