/*
 * Queues a message after first removing any queued entries whose messageId matches it, so an
 * updated message takes the place of an older one.
 */
package com.ralvirex.driverapp.businesslogic.base.services

import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.udp.models.TransmitMessage
import com.ralvirex.driverapp.businesslogic.utils.toHex

suspend fun SocketClient.sendAndRemoveBody(msg: TransmitMessage) {
    AnalyticsController.log("SocketClient", "adding and remove pervious message to queue: ${msg.messageId.toHex()}")
    // Removal must come before emit; in the reverse order the predicate would also match the new
    // message.
    SocketClient.messageQueueFlow.remove { it.messageId == msg.messageId }
    SocketClient.messageQueueFlow.emit(msg)
}
