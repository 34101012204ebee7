/*
 * Handles each received datagram by logging its raw bytes and restarting the listening timeout. It
 * then either treats the datagram as a ping acknowledgement or decrypts it and passes it to
 * PacketHandler. An ack reported by PacketHandler resets failed data addresses, notifies
 * XamarinController and advances SocketClient. Any callback PacketHandler returns runs last.
 * Errors are caught per datagram, so one bad packet ends only its own handling.
 */
package com.ralvirex.driverapp.businesslogic.base.services

import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.base.controllers.EndPointRequester
import com.ralvirex.driverapp.businesslogic.base.controllers.XamarinController
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages
import com.ralvirex.driverapp.businesslogic.udp.packets.Packet
import com.ralvirex.driverapp.businesslogic.udp.packets.PacketEncoder
import com.ralvirex.driverapp.businesslogic.udp.ping.PingBuilder
import com.ralvirex.driverapp.businesslogic.utils.toHex

import io.ktor.network.sockets.Datagram
import io.ktor.utils.io.core.readBytes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

class SocketListeningCollector(private val scope: CoroutineScope) : FlowCollector<Datagram> {
    override suspend fun emit(value: Datagram) {
        var decodedBytes: ByteArray? = null
        try {
            val rawData = value.packet.readBytes()
            AnalyticsController.log("SocketClient", "receivePacket: ${rawData.toHex()}")
            // every received datagram restarts the listening timeout
            SocketClient.listeningTimeout = 60000L
            SocketClient.startListeningTimeout()

            // Ping acks are recognised on the raw, undecrypted bytes and may carry an extended
            // packet, which is handed on before returning without any decryption.
            val (isAck, extendedPacket) = PingBuilder.isPingAck(rawData)
            if (isAck) {
                AnalyticsController.log(
                    "PING",
                    "isPingAck, extendedPacketType -> ${extendedPacket?.messageType}, length -> ${extendedPacket?.length}"
                )
                XamarinController.ackReceived(true)
                SocketClient.handleExtendedPacket(extendedPacket)
                ApiConfiguration.resetFailedDataAddress()
                AnalyticsController.log("SocketClient", "isPingAck: true. returning")
                return
            }

            // A datagram that cannot be decrypted is dropped here, but the listening timeout has
            // already been restarted for it.
            decodedBytes = PacketEncoder.decrypt(rawData, SocketClient.security)
            if (decodedBytes == null) {
                AnalyticsController.log("SocketClient", "Failed to decrypt: returning")
                return
            }

            val packet = Packet(decodedBytes)
            AnalyticsController.log("SocketClient", "decodedBytes: ${decodedBytes.toHex()}")
            // The first data byte picks the message type for the log only; an empty payload falls
            // back to byte 0.
            val packetType = GlobalMessages.MobileToBaseMessage.Companion
                .getMessageType(packet.data.firstOrNull() ?: 0.toByte())
            AnalyticsController.log(
                "SocketClient",
                "receivedMessageId: ${packet.data.getOrNull(0)?.toHex()} : $packetType"
            )

            // PacketHandler receives the full decrypted bytes and reports whether this was an ack,
            // plus an optional follow-up action; every decrypted packet counts as base contact,
            // ack or not.
            val (ackReceived, onAck) = PacketHandler.handleBytes(decodedBytes)
            EndPointRequester.onBaseContact()

            if (ackReceived) {
                AnalyticsController.log("SocketClient", "ackReceived: ${SocketClient.currentMessage?.messageId?.toByte()?.toHex()}")
                ApiConfiguration.resetFailedDataAddress()
                XamarinController.ackReceived()
                SocketClient.onAck()
            }

            // The follow-up runs after SocketClient.onAck, so it sees the state the ack leaves.
            onAck?.invoke()
        } catch (e: Exception) {
            // Caught here, an exception only aborts this datagram, and the flow moves on to the
            // next one.
            AnalyticsController.log("SocketClient", "socket decode failed: $e")
        }
    }
}
