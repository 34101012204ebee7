package com.ralvirex.driverapp

import android.os.Looper
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.controllers.JobController
import com.ralvirex.driverapp.controllers.JobOfferController
import com.ralvirex.driverapp.util.Connection
import com.ralvirex.driverservice.IRalvirexService
import com.ralvirex.driverservice.RalvirexInitState
import com.ralvirex.driverservice.RalvirexJob
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.dispatch.DispatchServer
import stubs.mono.DriverService
import stubs.mono.ServiceHost

/** The driver service starts from MainApplication.bindService and bridges both ways. */
@RunWith(RobolectricTestRunner::class)
class DriverServiceBridgeTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun serviceStartsOnTheStandInAndBridgesBothWays() {
        val ports = DispatchServer.start()
        val app = RuntimeEnvironment.getApplication() as MainApplication
        val service = ServiceHost.provide(app, ForegroundService::class.java)

        app.bindService()
        idle()
        ServiceHost.deliverStarts(app)
        idle()

        // ForegroundService built MainService and MainApplication.onServiceConnected wired Connection.
        assertSame(service, app.service)
        assertTrue(app.isServiceConnected)
        assertEquals(RalvirexInitState.NEED_ACTIVATION, Connection.getRalvirexInitState())
        // The service's config handed the dispatch stand-in's web address over onApiHostChanged (the data one follows activation).
        assertEquals(ports.web, ApiConfiguration.getWebAddress()!!.port)

        // A job offer raised on the stand-in reaches Connection's observer and the job controllers.
        val job = RalvirexJob().apply {
            SequenceNumber = 7
            BookingID = 1234
            Stages.add(RalvirexJob.Stage().apply { Address = "1 High Street"; Type = RalvirexJob.StageType.PICKUP })
        }
        DriverService.get().offerJob(job, 30)
        idle()
        assertSame(job, JobController.getJob())
        assertTrue(JobOfferController.isOffering())

        // Accepting from the UI reaches the stand-in.
        JobOfferController.acceptJob()
        assertEquals(IRalvirexService.AcceptOrReject.ACCEPT, DriverService.get().jobAnswers.single()[1])
        assertSame(job, DriverService.get().currentJob)
    }
}
