/*
 * Queues a message for sending: its id is logged in hex, then it is emitted into
 * SocketClient.messageQueueFlow without checking for a queued entry with the same id.
 */
package com.ralvirex.driverapp.businesslogic.base.services

import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.udp.models.TransmitMessage
import com.ralvirex.driverapp.businesslogic.utils.toHex

suspend fun SocketClient.sendMessageBody(msg: TransmitMessage) {
    AnalyticsController.log("SocketClient", "adding message to queue: ${msg.messageId.toHex()}")
    SocketClient.messageQueueFlow.emit(msg)
}
