/*
 * Feeds every datagram from the given channel, in order, to a SocketListeningCollector bound to
 * the caller's scope until the channel closes or collection throws.
 */
package com.ralvirex.driverapp.businesslogic.base.services

import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController

import io.ktor.network.sockets.Datagram

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.receiveAsFlow

suspend fun CoroutineScope.runReceiveDatagram(
    readChannel: ReceiveChannel<Datagram>
) {
    try {
        readChannel.receiveAsFlow().collect(SocketListeningCollector(this))
    } catch (e: Exception) {
        // An exception ends listening for good; it is logged with its stack trace and not
        // rethrown, so the caller simply returns.
        AnalyticsController.log("SocketClient", "socket listening failed: $e\n ${e.stackTraceToString()}")
    }
}
