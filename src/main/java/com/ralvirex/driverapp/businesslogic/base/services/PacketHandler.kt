/*
 * Decodes an incoming UDP datagram into a Packet, filters it by system and vehicle identity, sends
 * an acknowledgement when the header asks for one, and routes the message to the matching
 * controller. handleBytes is the single entry point. It returns whether the header carried an
 * implied acknowledgement, plus an optional suspend block. Some messages are handled during the
 * call, while status, start-up and non-KMP messages are left in that block for the caller to run.
 * The stored group id is refreshed from packets addressed to this vehicle with a non-zero header
 * length, and isBroadcast matches group broadcasts against it on later calls.
 */
package com.ralvirex.driverapp.businesslogic.base.services

import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.base.controllers.XamarinController
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.bids.ActiveBidBookingController
import com.ralvirex.driverapp.businesslogic.bids.BidJobListDataController
import com.ralvirex.driverapp.businesslogic.emergency.EmergencyController
import com.ralvirex.driverapp.businesslogic.formrequest.controllers.FormRequestController
import com.ralvirex.driverapp.businesslogic.gps.controllers.GpsController
import com.ralvirex.driverapp.businesslogic.taxidatasource.Meter
import com.ralvirex.driverapp.businesslogic.udp.controllers.SocketActivationController
import com.ralvirex.driverapp.businesslogic.udp.controllers.StartUpController
import com.ralvirex.driverapp.businesslogic.udp.controllers.StatusMessageController
import com.ralvirex.driverapp.businesslogic.udp.models.ExtendedStatusMessage
import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages.BaseToMobileMessage
import com.ralvirex.driverapp.businesslogic.udp.models.NewStatusMessage
import com.ralvirex.driverapp.businesslogic.udp.models.ShortStatusMessage
import com.ralvirex.driverapp.businesslogic.udp.models.StatusMessage
import com.ralvirex.driverapp.businesslogic.udp.packets.Packet
import com.ralvirex.driverapp.businesslogic.utils.toHex

object PacketHandler {
    const val BYTE_MASK = 0xFF
    /**
     * Taken from the attempts field of the last non-empty packet addressed to this vehicle. It
     * starts at 255, so until such a packet arrives, group broadcasts match only mdtId 0xFFFF or
     * 0xFEFF.
     */
    private var groupId = 255

    /**
     * Returns (implied ack seen, deferred action). The first value is the AckReceived control bit
     * for packets addressed here. For a zero header length it is instead whether the packet is
     * addressed here, and for other packets it is false. The action is null when the system id
     * differs, the length is zero, the ack step drops the message, or the message was already
     * handled inside this call.
     */
    suspend fun handleBytes(rawData: ByteArray): Pair<Boolean, (suspend () -> Unit)?> {
        var ackReceivedForMessage = false
        AnalyticsController.log("PacketHandler", "UDP: handling packet")
        val packet = Packet(rawData)
        // A packet from another system id is ignored entirely and reports no ack.
        if (packet.header.sysId == ApiConfiguration.systemId) {
            val isForThisVehicle = packet.header.mdtId == ApiConfiguration.mdtId
            if (packet.header.length != 0) {
                var handleMessagesForXamarin = false

                if (isForThisVehicle) { // this packet was sent specifically to this vehicle.
                    ackReceivedForMessage = isImpliedAck(packet)
                    // Only later calls see this value, because isBroadcast is not evaluated for
                    // packets addressed here.
                    groupId = packet.header.attempts.toInt()
                }

                // The first data byte identifies the message. It is null for an empty body and is
                // passed to getMessageType as is.
                val messageByteCode = packet.data.firstOrNull()
                val messageName = BaseToMobileMessage.getMessageType(messageByteCode).name

                // Acks are considered only for packets addressed here or matching a broadcast
                // rule. The || short-circuits, so isBroadcast runs only for packets not addressed
                // here.
                if (isForThisVehicle || isBroadcast(packet)) {
                    AnalyticsController.log("PacketHandler", "ackRequired for:  ${messageByteCode} - ${messageName}: ${packet.isAckRequired()}")

                    if (packet.isAckRequired()) {
                        // A true result means the message must not be dispatched. The method
                        // returns with no action but still reports the header's ack flag.
                        handleMessagesForXamarin = SocketClient.buildAndSendAck(packet, rawData)

                        if (handleMessagesForXamarin) {
                            AnalyticsController.log("PacketHandler", "ignore message:  ${messageByteCode} - ${messageName}")
                            return Pair(ackReceivedForMessage, null)
                        }
                    }
                }

                val messageType = BaseToMobileMessage.getMessageType(packet.data.firstOrNull())

                var modernActionBlock: (suspend () -> Unit)? = null

                when {
                    // Types not marked isKmpHandled are forwarded whole to the Xamarin side, but
                    // only when the body has at least one byte; an empty body yields no action.
                    !messageType.isKmpHandled -> {
                        AnalyticsController.log("PacketHandler", "UDP:  ${messageByteCode} - ${messageName}: not handled by KMP. data -> ${packet.toByteArray().toHex()}")
                        if (packet.data.isNotEmpty()) {
                            // The bytes are produced before the block is built, so the block
                            // forwards them without touching the packet again.
                            val packetAsBytes = packet.toByteArray()
                            modernActionBlock = {
                                XamarinController.onReceiveXamarinUdpPacket(packetAsBytes)
                            }
                        }
                    }

                    else -> {
                        AnalyticsController.log("PacketHandler", "UDP: handling message -  ${messageByteCode} - ${messageName}")
                        // This runs for every KMP-handled type before the per-type branch,
                        // including types later logged as unrecognized.
                        XamarinController.determineAutoplotState(packet.toByteArray())

                        when (messageType) {
                            BaseToMobileMessage.StartUpInfo -> {
                                val packetAsBytes = packet.toByteArray()
                                // When the caller runs this block, it forwards the bytes to
                                // Xamarin, then marks start-up info as received, then passes the
                                // bytes to StartUpController, in that order.
                                modernActionBlock = {
                                    XamarinController.onReceiveXamarinUdpPacket(packetAsBytes)
                                    StatusMessageController.receivedStartUpInfo = true
                                    StartUpController.handledStartupMessage(packet.toByteArray())
                                }
                            }

                            BaseToMobileMessage.GpsRequest -> {
                                // GpsRequest, Emergency, ActivationResponse, form requests and bid
                                // messages are all handled during this call and leave the action
                                // null.
                                GpsController.handleBaseGpsRequest()
                            }

                            BaseToMobileMessage.Emergency -> {
                                EmergencyController.handleResponse(packet.data)
                            }

                            BaseToMobileMessage.ActivationResponse -> {
                                // The second data byte is the activation result; with fewer than
                                // two bytes nothing is called.
                                packet.data.getOrNull(1)?.toInt()?.let { SocketActivationController.handleResponse(it.toByte()) }
                            }

                            BaseToMobileMessage.FormRequest_0x67, BaseToMobileMessage.FormRequest_0x68 -> {
                                AnalyticsController.log("PacketHandler", "formRequest received: $messageByteCode - $messageName")
                                FormRequestController.handleFormRequestMessage(packet)
                            }

                            BaseToMobileMessage.ActiveBidBookings -> {
                                AnalyticsController.log("PacketHandler", "UDP: ActiveBidBookings handling message -  ${messageByteCode} - ${messageName}")
                                ActiveBidBookingController.onActiveBidBookingsReceived(packet)
                            }

                            BaseToMobileMessage.BidJobList -> {
                                AnalyticsController.log("PacketHandler", "UDP: BidJobList handling message -  ${messageByteCode} - ${messageName}")
                                BidJobListDataController.bidJobListHandler(packet)
                            }

                            BaseToMobileMessage.StatusBusy,
                            BaseToMobileMessage.StatusClear,
                            BaseToMobileMessage.StatusBusyNoPlot,
                            BaseToMobileMessage.StatusClearNoPlot,
                            BaseToMobileMessage.StatusHidden,
                                -> {
                                // The status message model is built only inside the block, so
                                // parsing happens when the caller runs it, not during handleBytes.
                                modernActionBlock = {
                                    val statusMessage = StatusMessage(packet.data)
                                    StatusMessageController.handleStatusMessage(statusMessage)
                                }
                            }

                            BaseToMobileMessage.ExtStatusBusy,
                            BaseToMobileMessage.ExtStatusClear,
                            BaseToMobileMessage.ExtStatusBusyNoPlot,
                            BaseToMobileMessage.ExtStatusClearNoPlot,
                                -> {
                                modernActionBlock = {
                                    val statusMessage = ExtendedStatusMessage(packet.data)
                                    StatusMessageController.handleStatusMessage(statusMessage)
                                }
                            }

                            BaseToMobileMessage.NewStatusClear,
                            BaseToMobileMessage.NewStatusBusy,
                                -> {
                                // The meter flag is set before the controller receives the
                                // message. For example, enableMeter false makes
                                // disableMeterByMessage true.
                                modernActionBlock = {
                                    val statusMessage = NewStatusMessage(packet.data)
                                    Meter.disableMeterByMessage = !statusMessage.enableMeter
                                    StatusMessageController.handleStatusMessage(statusMessage)
                                }
                            }

                            BaseToMobileMessage.ShortStatus,
                            BaseToMobileMessage.ShortStatusHighZone,
                                -> {
                                modernActionBlock = {
                                    val statusMessage = ShortStatusMessage(packet.data)
                                    StatusMessageController.handleStatusMessage(statusMessage)
                                }
                            }

                            else -> {
                                // A KMP-handled type with no branch here is only logged and
                                // produces no action.
                                AnalyticsController.log("PacketHandler", "unrecognized message: $messageType")
                            }
                        }
                    }
                }

                // The implied ack flag is returned even when no action was produced.
                return Pair(ackReceivedForMessage, modernActionBlock)
            }

            // With a zero header length, the first value reports whether the packet is addressed
            // to this vehicle rather than the AckReceived bit.
            return Pair(isForThisVehicle, null)
        }

        return Pair(false, null)
    }

    /**
     * True when the header's AckReceived control bit is set; other control bits do not affect the
     * result.
     */
    private fun isImpliedAck(packet: Packet): Boolean {
        return (packet.header.control.toInt() and Packet.HeaderControlBits.AckReceived.value.toInt()) != 0
    }

    /**
     * A packet counts as a broadcast if the Broadcast bit is set, or if the BroadcastToGroup bit
     * is set and mdtId matches one of the forms below against groupId. For example, with groupId
     * 0x12, mdtId 0xFFFF, 0xFF12 and 0xFE12 match but 0xFF34 does not. With groupId 0, any mdtId
     * whose high byte is 0xFF matches.
     */
    private fun isBroadcast(packet: Packet): Boolean {
        if ((packet.header.control.toInt() and Packet.HeaderControlBits.Broadcast.value.toInt()) != 0) {
            return true
        }
        // Kotlin's infix or binds tighter than ==, so 0xFF00 or groupId is computed before the
        // comparison, and && binds tighter than ||, so the masked check and groupId == 0 form one
        // clause.
        return (packet.header.control.toInt() and Packet.HeaderControlBits.BroadcastToGroup.value.toInt()) != 0
                && (
                packet.header.mdtId == 0xFFFF || // BroadcastAll
                        packet.header.mdtId == 0xFF00 or groupId || // BroadcastToGroup(8 bit MDTGroupId).. 0xXXFF with 0xFF00 only Set (single Byte ID)
                        (packet.header.mdtId and 0xFF00) == 0xFF00 && groupId == 0 || // BroadcastToGroup  0xXXFF (with 0xFF00)  and GroupId 0x00 ... same as above without the Group ID
                        packet.header.mdtId == 0xFE00 or groupId) // BroadcastToGroup(7 bit MDTGroupId) FE or Xx from 00...0x7F || Matching GroupId
    }
}
