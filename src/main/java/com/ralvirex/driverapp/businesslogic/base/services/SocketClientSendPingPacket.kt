/*
 * Builds a ping packet and sends it only when SocketActivationController reports the client as
 * authorised. The packet is built and logged in either case.
 */
package com.ralvirex.driverapp.businesslogic.base.services

import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.udp.controllers.SocketActivationController
import com.ralvirex.driverapp.businesslogic.udp.ping.PingBuilder
import com.ralvirex.driverapp.businesslogic.utils.toHex

suspend fun SocketClient.runSendPingPacket() {
    val data = PingBuilder.buildPingPacket()

    AnalyticsController.log("SocketClient", "isAuthorised -> ${SocketActivationController.isAuthorised()}, ping packet -> ${data.toHex()}")

    // When the client is not authorised, the method returns without sending, and nothing here
    // retries later.
    if (!SocketActivationController.isAuthorised()) {
        return
    }

    sendPacket(data)
}
