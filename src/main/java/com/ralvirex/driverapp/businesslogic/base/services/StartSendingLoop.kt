/*
 * Runs the sending loop, where every change of the waiting flag or the queue calls
 * SendingCollector.
 */
package com.ralvirex.driverapp.businesslogic.base.services

import kotlinx.coroutines.flow.combine

suspend fun runSending() {
    //sending auto-collector
    SocketClient.awaitingAckFlow.combine(
        SocketClient.messageQueueFlow
    ) { awaiting, queue -> awaiting to queue }
        .collect(SendingCollector)
}
