package com.ralvirex.driverapp.businesslogic.auth.services

import android.app.Application
import com.ralvirex.driverapp.businesslogic.auth.models.CloudActivationStatus
import com.ralvirex.driverapp.businesslogic.base.services.SocketClient
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.network.models.MdtEndPoint
import com.ralvirex.driverapp.businesslogic.network.models.MdtEndPointsStatus
import com.ralvirex.driverapp.businesslogic.testing.CoreTestSupport
import com.ralvirex.driverapp.businesslogic.udp.controllers.SocketActivationController
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.dispatch.DispatchServer

/**
 * Activation by code (job 4) and endpoint discovery (job 12) through the app's AuthenticationService,
 * over HTTPS to the registration stand-in, then the data channel link (SocketClient) to the endpoint it
 * named: the code activates this terminal, so the UDP activation request is authorised.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RegistrationStandInTest {

    @After
    fun stop() = DispatchServer.stop()

    @Test
    fun activationByCodeThenEndpointsThenDataChannel() = runBlocking {
        val ports = DispatchServer.start()
        CoreTestSupport.start(systemId = 101, mdtId = 1001)
        ApiConfiguration.terminalUniqueId = "terminal-under-test"
        ApiConfiguration.terminalUniqueIdBytes = "terminal-under-test".toByteArray()

        assertEquals(MdtEndPointsStatus.MdtNotFound, AuthenticationService.requestEndPoint()!!.status)

        val result = AuthenticationService.performActivation("K7Q2M-T1001-X9PLR", false)!!
        assertEquals(CloudActivationStatus.Success, result.driverActivationStatus)
        assertEquals(1001, result.mdtId.toInt())
        assertEquals(101, result.sysId.toInt())

        val endPoints = AuthenticationService.requestEndPoint()!!
        assertEquals(MdtEndPointsStatus.Success, endPoints.status)
        assertEquals(listOf(MdtEndPoint("127.0.0.1", ports.web)), endPoints.webApiEndPoints)
        val data = endPoints.dataChannelEndPoints.single()
        assertEquals(MdtEndPoint("127.0.0.1", ports.udp), data)

        SocketClient.setupUdpSocket(ApiConfiguration.DataChannelAddress(data.host, data.port), initial = true)
        assertTrue(CoreTestSupport.waitFor { SocketActivationController.isAuthorised() })
    }
}
