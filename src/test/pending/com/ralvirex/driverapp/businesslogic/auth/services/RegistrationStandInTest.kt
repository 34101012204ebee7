package com.ralvirex.driverapp.businesslogic.auth.services

import android.app.Application
import com.ralvirex.driverapp.businesslogic.auth.models.CloudActivationStatus
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.network.models.MdtEndPoint
import com.ralvirex.driverapp.businesslogic.network.models.MdtEndPointsStatus
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.dispatch.DispatchServer

/**
 * Activation by code (job 4) and endpoint discovery (job 12) through the app's AuthenticationService,
 * over HTTPS to the registration stand-in: the code activates this terminal, and the endpoints then name
 * the stand-in's data channel and web API.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RegistrationStandInTest {

    @After
    fun stop() = DispatchServer.stop()

    @Test
    fun activationByCodeThenEndpoints() = runBlocking {
        val ports = DispatchServer.start()
        ApiConfiguration.terminalUniqueId = "terminal-under-test"

        assertEquals(MdtEndPointsStatus.MdtNotFound, AuthenticationService.requestEndPoint()!!.status)

        val result = AuthenticationService.performActivation("ACT1001", false)!!
        assertEquals(CloudActivationStatus.Success, result.driverActivationStatus)
        assertEquals(1001, result.mdtId.toInt())
        assertEquals(101, result.sysId.toInt())

        val endPoints = AuthenticationService.requestEndPoint()!!
        assertEquals(MdtEndPointsStatus.Success, endPoints.status)
        assertEquals(listOf(MdtEndPoint("127.0.0.1", ports.udp)), endPoints.dataChannelEndPoints)
        assertEquals(listOf(MdtEndPoint("127.0.0.1", ports.web)), endPoints.webApiEndPoints)
    }
}
