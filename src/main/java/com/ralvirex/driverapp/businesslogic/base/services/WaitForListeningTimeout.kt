/*
 * Waits out SocketClient.listeningTimeout, then marks that a ping ack is expected. Unless an ack
 * is already awaited, it puts an empty ping at the front of the send queue.
 */
package com.ralvirex.driverapp.businesslogic.base.services

import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.base.controllers.XamarinController
import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages
import com.ralvirex.driverapp.businesslogic.udp.models.TransmitMessage

import kotlinx.coroutines.delay

suspend fun runListeningTimeout() {
    AnalyticsController.log("SocketClient", "start Listening Timeout: ${SocketClient.listeningTimeout}")
    delay(SocketClient.listeningTimeout)
    AnalyticsController.log("SocketClient", "Listening Timed out")
    // This flag is set even when the early return below skips queuing a ping.
    SocketClient.waitingForPingAck = true
    // do not schedule a ping while an ack is awaited
    if (SocketClient.awaitingAckFlow.value) return
    // The ping requests an ack, attaches no GPS and has no payload; prepending sends it ahead of
    // messages already queued.
    val message =
        TransmitMessage(
            GlobalMessages.MobileToBaseMessage.EmptyPing.byte,
            controlByte = XamarinController
                .buildControlByte(expectsAck = true, gpsAttached = false),
            data = ByteArray(0),
        )
    SocketClient.messageQueueFlow.prependEmit(message)
}
