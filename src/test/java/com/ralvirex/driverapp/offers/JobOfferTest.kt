package com.ralvirex.driverapp.offers

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.PowerManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.controllers.JobController.StageTag
import com.ralvirex.driverapp.controllers.JobOfferController
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.viewmodel.NavigationViewModel.FragmentDetail
import com.ralvirex.driverapp.viewmodel.jobOffer.JobOfferViewModel
import com.ralvirex.driverservice.IRalvirexService.AcceptOrReject
import com.ralvirex.driverservice.RalvirexJob.StageType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import stubs.mono.DriverService

/**
 * An offer raised by the driver service on the main screen opens the offer screen; the driver's answer (swipe,
 * time-out, the notification's reject) goes back to the service. A follow-on booking offer opens the same screen on the enquiry's countdown.
 */
@RunWith(RobolectricTestRunner::class)
class JobOfferTest {

    @After
    fun close() = MainScreen.close()

    private val pickup = OffersTestSupport.stage(StageType.PICKUP, "1 High St", true,
        Triple(StageTag.PASSENGER_NAME, "Ann", true), Triple(StageTag.NUMBER_OF_PASSENGERS, "2", true))
    private val dropOff = OffersTestSupport.stage(StageType.DESTINATION, "2 Low Rd", false,
        Triple(StageTag.PASSENGER_NAME, "Hidden", false))

    private fun MainActivity.screen(detail: FragmentDetail) = supportFragmentManager.findFragmentByTag(detail.tag)

    /** The main screen, with booking 4711 offered for [seconds] by the driver service, once its offer screen shows. */
    private fun offer(seconds: Int): MainActivity {
        val main = MainScreen.open()
        DriverService.get().offerJob(OffersTestSupport.job(7, 4711, pickup, dropOff), seconds)
        assertTrue(StartHarness.pumpUntil { main.screen(FragmentDetail.JOB_OFFER_DETAIL)?.view?.isShown == true })
        return main
    }

    /** A swipe of the finger to the right across [view]. */
    private fun swipeRight(view: View) {
        val t = SystemClock.uptimeMillis()
        fun touch(action: Int, x: Float) = view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, view.height / 2f, 0))
            .also { StartHarness.pump(20) }
        touch(MotionEvent.ACTION_DOWN, 5f)
        for (x in 20..view.width step 20) touch(MotionEvent.ACTION_MOVE, x.toFloat())
        touch(MotionEvent.ACTION_UP, view.width.toFloat())
    }

    @Test
    fun offerIsShownAndSwipeAcceptIsSentToTheService() {
        val main = offer(30)
        val model = ViewModelProvider(main.screen(FragmentDetail.JOB_OFFER_DETAIL)!!)[JobOfferViewModel::class.java]
        assertEquals(30, model.setTimerMax.value)
        // only the passenger fields shown before accepting are listed
        val values = model.jobDetails.value!!.map { it.valueString }
        assertTrue("Ann" in values)
        assertFalse("Hidden" in values)

        swipeRight(main.screen(FragmentDetail.JOB_OFFER_DETAIL)!!.requireView().findViewById(R.id.swipe))

        assertTrue(StartHarness.pumpUntil { DriverService.get().jobAnswers.isNotEmpty() })
        assertEquals(listOf<Any>(7.toByte(), AcceptOrReject.ACCEPT), DriverService.get().jobAnswers.last().toList())
        assertFalse(JobOfferController.isOffering())
    }

    @Test
    fun unansweredOfferTimesOutAsTimerReject() {
        offer(2)
        assertTrue(StartHarness.pumpUntil(10_000) { DriverService.get().jobAnswers.isNotEmpty() })
        assertEquals(AcceptOrReject.TIMER_REJECT, DriverService.get().jobAnswers.last()[1])
    }

    /** With the app in the background (and no drawing over other apps), the offer's notification rejects it. */
    @Test
    fun notificationRejectRejectsTheOfferedBooking() {
        val main = MainScreen.open()
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main)   // the driver leaves the app
        StartHarness.pump(3000)
        DriverService.get().offerJob(OffersTestSupport.job(7, 4711, pickup, dropOff), 30)
        val nm = StartHarness.app.getSystemService(NotificationManager::class.java)
        val title = StartHarness.app.getString(R.string.job_offer_notif_title)
        fun shown() = shadowOf(nm).allNotifications.firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TITLE) == title }
        assertTrue(StartHarness.pumpUntil { shown() != null })

        shown()!!.actions.single { it.title == StartHarness.app.getString(R.string.reject) }.actionIntent.send()
        assertTrue(StartHarness.pumpUntil { DriverService.get().jobAnswers.isNotEmpty() })
        assertEquals(AcceptOrReject.MANUAL_REJECT, DriverService.get().jobAnswers.last()[1])
    }

    /** An offer that comes while the screen is off wakes the screen, and leaves no wake lock held. */
    @Test
    fun offerWhileTheScreenIsOffLeavesNoWakeLockHeld() {
        val main = MainScreen.open()
        shadowOf(StartHarness.app.getSystemService(PowerManager::class.java)).turnScreenOn(false)
        DriverService.get().offerJob(OffersTestSupport.job(7, 4711, pickup, dropOff), 2)
        assertTrue(StartHarness.pumpUntil { main.screen(FragmentDetail.JOB_OFFER_DETAIL)?.view?.isShown == true })
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertNotNull(lock)
        assertFalse(lock.isHeld)
        assertTrue(StartHarness.pumpUntil(10_000) { DriverService.get().jobAnswers.isNotEmpty() })
    }

    /** A follow-on booking offered by the driver service opens the offer screen on the enquiry's countdown. */
    @Test
    fun followOnBookingScreenCountsDownTheEnquiryNotTheOffer() {
        val main = MainScreen.open()
        DriverService.get().observer.onFobOffer(9, 20, 9001)   // sequence, seconds to answer, booking
        assertTrue(StartHarness.pumpUntil { main.screen(FragmentDetail.FOLLOW_ON_JOB_OFFER_DETAIL)?.view != null })
        val model = ViewModelProvider(main.screen(FragmentDetail.FOLLOW_ON_JOB_OFFER_DETAIL)!!)[JobOfferViewModel::class.java]
        assertTrue(model.isFollowOnBooking())
        assertEquals(20, model.setTimerMax.value)
        assertFalse(JobOfferController.isOffering())
    }

    /** An accepted booking whose external reference carries the Fraxion marker after other text is handed to the Fraxion app. */
    @Test
    fun acceptedFraxionBookingIsHandedOverWithItsReference() {
        StartHarness.startStandIns { addProperty("companyId", "101") }
        val main = MainScreen.open()
        DriverService.get().offerJob(OffersTestSupport.job(7, 4711,
            OffersTestSupport.stage(StageType.PICKUP, "1 High St", true, Triple(StageTag.EXTERNAL_BOOKING_REFERENCE, "ACME/FRXN:1234", false)),
            dropOff), 30)
        assertTrue(StartHarness.pumpUntil { main.screen(FragmentDetail.JOB_OFFER_DETAIL)?.view?.isShown == true })

        JobOfferController.acceptJob()
        var handedOver: Intent? = null
        assertTrue(StartHarness.pumpUntil {
            handedOver = generateSequence { shadowOf(main).nextStartedActivity }.firstOrNull { it.component?.packageName == "fraxion.SIV" }
            handedOver != null
        })
        assertEquals(1234, handedOver!!.getIntExtra("ref_id", 0))
    }
}
