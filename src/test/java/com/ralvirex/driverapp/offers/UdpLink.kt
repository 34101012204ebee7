package com.ralvirex.driverapp.offers

import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.testing.CoreTestSupport
import com.ralvirex.driverapp.businesslogic.udp.controllers.SocketActivationController
import com.ralvirex.driverapp.businesslogic.base.services.SocketClient
import stubs.dispatch.DataChannel
import stubs.dispatch.DispatchServer

/** The app's UDP data channel linked to the dispatch stand-in's, as Connection.setUpDataApis links it. */
object UdpLink {
    fun up(): DataChannel {
        val ports = DispatchServer.start()
        // An activated device of the fleet (drivers.json): the base authorises only terminals the
        // registration service activated, for their vehicle in their system.
        val store = DispatchServer.store()
        CoreTestSupport.start(systemId = store.system().get("systemId").asInt, mdtId = 1001)
        store.activateTerminal(ApiConfiguration.terminalUniqueIdBytes.joinToString("") { "%02X".format(it) }, 1001)
        SocketClient.setupUdpSocket(ApiConfiguration.DataChannelAddress("127.0.0.1", ports.udp), initial = true)
        check(CoreTestSupport.waitFor { SocketActivationController.isAuthorised() }) { "data channel not authorised" }
        return DispatchServer.udp()
    }
}
