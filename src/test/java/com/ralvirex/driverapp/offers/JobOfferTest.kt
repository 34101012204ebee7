package com.ralvirex.driverapp.offers

import android.content.Intent
import androidx.core.os.bundleOf
import com.ralvirex.driverapp.controllers.JobController.StageTag
import com.ralvirex.driverapp.controllers.JobOfferController
import com.ralvirex.driverapp.fragment.jobOffer.JobOfferFragment
import com.ralvirex.driverapp.services.notificasion.JobOfferNotification
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.util.JobOfferBroadcastReceiver
import com.ralvirex.driverapp.viewmodel.jobOffer.JobOfferViewModel
import com.ralvirex.driverservice.IRalvirexService.AcceptOrReject
import com.ralvirex.driverservice.RalvirexJob.StageType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * An offer raised by the driver service reaches JobOfferController and the offer screen's
 * view model; the driver's answer (swipe, time-out, notification reject) goes back to the service.
 */
@RunWith(RobolectricTestRunner::class)
class JobOfferTest {

    private val pickup = OffersTestSupport.stage(StageType.PICKUP, "1 High St", true,
        Triple(StageTag.PASSENGER_NAME, "Ann", true), Triple(StageTag.NUMBER_OF_PASSENGERS, "2", true))
    private val dropOff = OffersTestSupport.stage(StageType.DESTINATION, "2 Low Rd", false,
        Triple(StageTag.PASSENGER_NAME, "Hidden", false))

    private fun offer(seconds: Int): JobOfferViewModel {
        val service = OffersTestSupport.connect()
        service.offerJob(OffersTestSupport.job(7, 4711, pickup, dropOff), seconds)
        StartHarness.pumpUntil { JobOfferController.isOffering() }
        val model = JobOfferViewModel().apply { arguments = bundleOf(JobOfferFragment.PARAM_BOOKING_ID to 4711L) }
        OffersTestSupport.Screen().apply { lifecycle.addObserver(model); start() }
        StartHarness.pump()
        return model
    }

    @Test
    fun offerIsShownAndSwipeAcceptIsSentToTheService() {
        val model = offer(30)
        assertEquals(30, model.setTimerMax.value)
        assertEquals(4711L, model.getBookingId())

        model.onSwipeAction(2)   // 2 accepts
        StartHarness.pump()

        assertEquals(listOf<Any>(7.toByte(), AcceptOrReject.ACCEPT), stubs.mono.DriverService.get().jobAnswers.last().toList())
        assertFalse(JobOfferController.isOffering())
    }

    @Test
    fun unansweredOfferTimesOutAsTimerReject() {
        offer(2)
        assertTrue(StartHarness.pumpUntil(10_000) { stubs.mono.DriverService.get().jobAnswers.isNotEmpty() })
        assertEquals(AcceptOrReject.TIMER_REJECT, stubs.mono.DriverService.get().jobAnswers.last()[1])
    }

    @Test
    fun notificationRejectRejectsTheOfferedBooking() {
        offer(30)
        JobOfferBroadcastReceiver().onReceive(StartHarness.app, Intent().apply {
            putExtra("BOOKING_ID", 4711L)
            putExtra("NOTIFICATION_ACTION", JobOfferNotification.NotificationAction.REJECT)
        })
        StartHarness.pump()
        assertEquals(AcceptOrReject.MANUAL_REJECT, stubs.mono.DriverService.get().jobAnswers.last()[1])
    }

    @Test
    fun onlyPassengerFieldsShownBeforeAcceptAreListed() {
        val values = offer(30).jobDetails.value!!.map { it.valueString }
        assertTrue("Ann" in values)
        assertFalse("Hidden" in values)
    }

    @Test
    fun followOnBookingScreenCountsDownTheEnquiryNotTheOffer() {
        OffersTestSupport.connect().userEnquiry(9, 20, 2, "Follow on", "Take it?")
        StartHarness.pump()
        val model = JobOfferViewModel().apply { arguments = bundleOf(JobOfferFragment.PARAM_FOLLOW_ON_BOOKING to true) }
        OffersTestSupport.Screen().apply { lifecycle.addObserver(model); start() }
        StartHarness.pump()
        assertTrue(model.isFollowOnBooking())
        assertEquals(com.ralvirex.driverapp.controllers.UserEnquiryController.maxSecondsBeforeRejecting, model.setTimerMax.value)
        assertFalse(JobOfferController.isOffering())
    }
}
