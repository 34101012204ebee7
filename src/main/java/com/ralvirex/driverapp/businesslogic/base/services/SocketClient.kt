/*
 * Keeps one connected UDP socket to the active data address and moves driver messages over it with
 * ack and nak handling, retries and address failover. setupUdpSocket replaces the socket and, on a
 * dedicated single thread, starts a receive loop, a listening timeout and a send loop that drains
 * messageQueueFlow. The message waiting for a reply sits in currentMessage, and a check-nak job
 * watches it: onAck clears it, while checkNak either resends it or gives it up. A failed ping ack
 * or a broken network leads to tryNextAddress or a new setup, and ack/nak results go to
 * main-thread handlers.
 */
package com.ralvirex.driverapp.businesslogic.base.services

import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.base.controllers.EndPointRequester
import com.ralvirex.driverapp.businesslogic.base.controllers.XamarinController
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.base.utils.AtomicListMutableStateFlow
import com.ralvirex.driverapp.businesslogic.devicesecurity.controllers.DeviceSecurityController
import com.ralvirex.driverapp.businesslogic.mdtstatus.controllers.MdtStatusController
import com.ralvirex.driverapp.businesslogic.parameters.configuration.BusinessLogicConfiguration
import com.ralvirex.driverapp.businesslogic.udp.controllers.SocketActivationController
import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages
import com.ralvirex.driverapp.businesslogic.udp.models.TransmitMessage
import com.ralvirex.driverapp.businesslogic.udp.packets.ExtendedPacket
import com.ralvirex.driverapp.businesslogic.udp.packets.Packet
import com.ralvirex.driverapp.businesslogic.udp.packets.PacketEncoder
import com.ralvirex.driverapp.businesslogic.udp.ping.PingBuilder
import com.ralvirex.driverapp.businesslogic.udp.security.CommsSecurity
import com.ralvirex.driverapp.businesslogic.udp.security.NoSecurity
import com.ralvirex.driverapp.businesslogic.utils.toHex

import io.ktor.network.sockets.ConnectedDatagramSocket
import io.ktor.network.sockets.Datagram
import io.ktor.utils.io.core.ByteReadPacket

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.MutableStateFlow

object SocketClient {

    private const val AckResponseTimeout = 6000L
    private const val LISTENING_TIMEOUT_START = 15000L
    private const val LISTENING_TIMEOUT = 60000L

    const val MaxAckRetries = 1

    /**
     * Outgoing message queue; activation requests are prepended so they go out before anything
     * already queued.
     */
    internal val messageQueueFlow = AtomicListMutableStateFlow<TransmitMessage>()

    /**
     * Set back to false once the current message is acked or finally given up in checkNak.
     */
    internal val awaitingAckFlow: MutableStateFlow<Boolean> = MutableStateFlow(false)

    /**
     * While true, checkNak does not retry, and a final nak switches to the next address;
     * startListeningTimeout clears it.
     */
    internal var waitingForPingAck = false

    private var setupCompleted = false
    /**
     * Replaced on every setupUdpSocket; sendPacket drops writes while it is null.
     */
    private var socket: ConnectedDatagramSocket? = null


    /**
     * The message awaiting a reply; onAck and checkNak return early when it is null.
     */
    internal var currentMessage: TransmitMessage? = null
    /**
     * Incremented once per resend in checkNak and captured by value before the main-thread ack/nak
     * callbacks are launched.
     */
    internal var retryCount: Int = 0
    /**
     * Rebuilt from configuration on each socket setup and used by sendEncodedMessage to encrypt
     * every packet.
     */
    internal var security: CommsSecurity = NoSecurity
    internal var checkNakJob: Job? = null
    internal var listeningTimeout = LISTENING_TIMEOUT_START

    private var listeningTimeoutJob: Job? = null

    /**
     * Coroutines launched in this object share this one thread, so their reads and writes of these
     * vars happen one at a time; send and sendAndRemove run on Dispatchers.IO instead.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val singleThread = newSingleThreadContext("SocketClient")


    /**
     * Set during setup and read by tryNextAddress, the socket retry and sendPacket's recovery;
     * reading it before the first assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var active: ApiConfiguration.DataChannelAddress

    @JvmStatic
    fun setupUdpSocket(address: ApiConfiguration.DataChannelAddress, initial: Boolean = false) {
        // The endpoint refresh runs in its own coroutine, so socket setup does not wait for it.
        CoroutineScope(singleThread).launch {
            if (initial) EndPointRequester.getLatestEndpoints()
        }

        AnalyticsController.log("SocketClient", "Setting up UDP socket: initial -> $initial")
        CoroutineScope(singleThread).launch {
            try {

                // With an invalid configuration, the existing socket and security are left
                // untouched.
                if (!BusinessLogicConfiguration.isConfigurationValid) return@launch

                security = CommsSecurity.create(BusinessLogicConfiguration.commsSecurityLevel)

                try {
                    // Close errors are only logged, so a broken old socket cannot block its
                    // replacement; nulling it makes sendPacket drop writes until the new one
                    // exists.
                    socket?.close()
                } catch (ex: Exception) {
                    AnalyticsController.log("SocketClient", "socket closing failed: $ex")
                }
                socket = null

                active = address
                socket = getSocket(address)
                // If no socket could be made, it waits one second and starts a fresh setup at the
                // same address, repeating for as long as getSocket returns null.
                val sock = socket ?: run {
                    delay(1000)
                    if (socket == null) setupUdpSocket(active)
                    return@launch
                }

                // The activation request is queued before the send loop starts, so it is the first
                // message sent on an initial setup.
                if (initial) addActivationRequestToQueue()

                startListening(sock.incoming)

                startSending()

                setupCompleted = true
            } catch (ex: Exception) {
                AnalyticsController.log("SocketClient", "socket creating failed: $ex")
            }
        }
    }

    /**
     * Called when a reply has not come for currentMessage. With retryCount 0 and allowRetry(0)
     * true, the count becomes 1 and the same message is resent with a new check job; otherwise the
     * message is given up.
     */
    internal suspend fun checkNak() {
        val messageToCheck = currentMessage ?: return

        if (!waitingForPingAck && messageToCheck.allowRetry(retryCount)) {
            retryCount++
            AnalyticsController.log(
                "packetContent", 
                "retryAllowed: retrying ${messageToCheck.messageId.toHex()}"
            )
            sendEncodedMessage(messageToCheck)
            startCheckNakJob()
        } else {
            currentMessage = null
            var messageToReport = messageToCheck

            // A failed activation request is put back at the front of the queue
            if (messageToCheck.messageId == GlobalMessages.MobileToBaseMessage.ActivationRequest.byte) {
                // For a failed activation request, the item popSilently returns, if any, is
                // reported as the nak'd message, and a newly built activation request is put at
                // the front.
                val activationRequestItem = messageQueueFlow.popSilently()

                if (activationRequestItem != null) {
                    messageToReport = activationRequestItem
                }

                AnalyticsController.log(
                    "packetContent", 
                    "onNak: Adding activation request to queue"
                )
                addActivationRequestToQueue()
            }

            onNak(messageToReport)

            // A nak during a ping check means the base did not answer, so the next data address is
            // tried.
            if (waitingForPingAck) {
                waitingForPingAck = false
                AnalyticsController.log("SocketClient", "ListeningTimeout ping nak")
                tryNextAddress()
            }

            awaitingAckFlow.emit(false)
        }
    }

    /**
     * Forwards the result to XamarinController, then maps the raw source value to a MessageSource
     * for AwaitResponseManager.
     */
    internal suspend fun onAckOrNak(messageSource: Int, ack: Boolean, retryCount: Int) {
        XamarinController.onAckOrNak(messageSource, ack, retryCount)

        val source = GlobalMessages.MessageSource.fromValue(messageSource)

        AwaitResponseManager.handleAckOrNak(ack, source)
    }

    fun sendPingPacket() {
        CoroutineScope(singleThread).launch {
            runSendPingPacket()
        }
    }

    suspend fun send(msg: TransmitMessage) {
        withContext(Dispatchers.IO) {
            sendMessageBody(msg)
        }
    }

    suspend fun sendAndRemove(msg: TransmitMessage) {
        withContext(Dispatchers.IO) {
            sendAndRemoveBody(msg)
        }
    }

    @JvmStatic
    fun tryNextAddress(): Boolean {
        val connectedToTheInternet = isConnectedToTheInternet()
        AnalyticsController.log("SocketClient", "connectedToTheInternet: $connectedToTheInternet")
        if (!connectedToTheInternet) return false

        val goneFullCycle = ApiConfiguration.setDataAddressFailed(active)

        AnalyticsController.log("SocketClient", "Gone full cycle: $goneFullCycle")
        if (goneFullCycle) {
            CoroutineScope(singleThread).launch {
                EndPointRequester.onBaseUnreachable()
            }
            return false
        }
        setupUdpSocket(ApiConfiguration.dataAddress ?: return false)
        return true
    }

    /**
     * Acks a received packet and returns whether the caller should ignore its job. An invalid
     * multi-packet fragment returns true without any ack; a partial one is acked but ignored; a
     * complete one replaces the packet's length and data with the joined payload before the checks
     * below.
     */
    suspend fun buildAndSendAck(packet: Packet, rawData: ByteArray): Boolean {
        var ignoreJob = false
        var detailed: List<Byte>? = null

        if (GlobalMessages.BaseToMobileMessage.MultiPacketMessage.byte == packet.data.first()) {
            AnalyticsController.log("JobDebug", "MultiPacketReceiver: received multi-packet message")
            if (!MultiPacketReceiver.isValidPacket(packet.data)) {
                AnalyticsController.log("JobDebug", "MultiPacketReceiver: not valid")
                return true
            }

            val (partial, complete) = MultiPacketReceiver.processPacket(packet.data)
            detailed = partial?.toMutableList()

            if (complete != null) {
                AnalyticsController.log("JobDebug", "Build final packet")
                packet.header.length = complete.size
                packet._data = complete
            } else {
                ignoreJob = true
                AnalyticsController.log("JobDebug", "waiting for more packets")
            }
        }

        // This check reads the possibly reassembled data, so a completed multi-packet message that
        // starts with the Job byte is also checked for repeats, and that result overrides both
        // ignoreJob and the detailed ack bytes.
        if (GlobalMessages.BaseToMobileMessage.Job.byte == packet.data.first()) {
            AnalyticsController.log(
                "SocketClient", 
                "newJob: ${rawData.toHex()} <-> ${Packet(rawData).data.firstOrNull()?.toHex()}"
            )
            val response = XamarinController.checkJobIsRepeated(packet.toByteArray(), detailed?.toByteArray())
            ignoreJob = response.ignoreJob
            detailed = response.detailedAck.toMutableList()
        }

        val control = XamarinController.buildControlByte(false, false)

        // A detailed ack carries the collected bytes, or just the message's first data byte when
        // none were collected.
        if (DeviceSecurityController.detailedAck) {
            detailed = detailed ?: mutableListOf(packet.data.first())

            AnalyticsController.log("SocketClient", "SendingAck: ack -> ${detailed.toByteArray().toHex()}")

            sendEncodedMessage(
                TransmitMessage(
                GlobalMessages.MobileToBaseMessage.DetailedAck.byte, 0, control,
                detailed.toByteArray(), source = GlobalMessages.MessageSource.None))
        } else {
            AnalyticsController.log("SocketClient", "SendingAck: control byte -> $control")
            sendAck(control)
        }
        return ignoreJob
    }

    /**
     * The control byte is built with (true, false), while acks use (false, false).
     */
    suspend fun addActivationRequestToQueue() {
        AnalyticsController.log("SocketClient", "adding activation request to queue")
        messageQueueFlow.prependEmit(
            TransmitMessage(GlobalMessages.MobileToBaseMessage.ActivationRequest.byte,
                controlByte = XamarinController.buildControlByte(true, false),
                data = SocketActivationController.buildRequestMessage()
            )
        )
    }

    private fun CoroutineScope.startListening(readChannel: ReceiveChannel<Datagram>) {
        // The listening timeout is restarted on every socket setup.
        startListeningTimeout()

        CoroutineScope(singleThread).launch {
            runReceiveDatagram(readChannel)
        }
    }

    internal fun startListeningTimeout() {
        // Cancelling the previous timer keeps only one listening timeout running.
        waitingForPingAck = false
        listeningTimeoutJob?.cancel()

        listeningTimeoutJob = CoroutineScope(singleThread).launch {
            runListeningTimeout()
        }
    }

    /**
     * Only TrackingPingAck packets are used. userData[3] is the MDT position, and the low four
     * bits of userData[4] give the notification count, whose data starts at offset 5; a byte of
     * 0xE3 gives 227 and 0xF, which is 3 notifications.
     */
    internal fun handleExtendedPacket(extendedPacket: ExtendedPacket?) {
        if (extendedPacket == null) return
        if (extendedPacket.messageType == GlobalMessages.BaseToMobileMessage.TrackingPingAck) {
            if (extendedPacket.length > 3) {
                val position = extendedPacket.userData[3].toUByte()
                AnalyticsController.log("PING", "position: $position")
                MdtStatusController.setPosition(position)
            }

            if (extendedPacket.length > 4) {
                val numberOfMessages = extendedPacket.userData[4].toInt() and 0xFF and 0xF
                if (numberOfMessages > 0) {
                    XamarinController.handleNotifications(extendedPacket.userData, 5, numberOfMessages)
                }
            }
        }
    }

    private fun CoroutineScope.startSending() {
        AnalyticsController.log("SocketClient", "starting to send: ")

        CoroutineScope(singleThread).launch {
            runSending()
        }
    }

    /**
     * Cancelling first leaves at most one pending check for the current message.
     */
    internal fun startCheckNakJob() {
        checkNakJob?.cancel()

        checkNakJob = CoroutineScope(singleThread).launch {
            runCheckNakJob()
        }
    }

    private suspend fun sendAck(control: Byte) {
        // A header-only ack with length 0 and no body; the xor toggles the Ack bit in the given
        // control byte.
        val packet = Packet(
            Packet.Header(ApiConfiguration.systemId, ApiConfiguration.mdtId, 0, (control.toInt() xor Packet.HeaderControlBits.Ack.value.toInt()).toByte(), 0), null
        )

        AnalyticsController.log("JobDebug", "building and sending ack: ${packet.toByteArray().toHex()}")

        sendPacket(packet.toByteArray())
    }

    internal suspend fun onAck() {
        // Clearing currentMessage before anything else makes a later ack or check-nak for the same
        // message return early. Cancelling the check job stops further retries, and retryCount is
        // not reset here.
        val messageToAck = currentMessage ?: return
        currentMessage = null
        AnalyticsController.log(
            "packetContent", 
            "onAck: messageId -> ${messageToAck.messageId.toHex()}"
        )

        val capturedRetryCount = retryCount
        MainScope().launch {
            handleAckOnMain(messageToAck, capturedRetryCount)
        }
        awaitingAckFlow.emit(false)
        checkNakJob?.cancel()
    }

    private suspend fun onNak(message: TransmitMessage) {
        AnalyticsController.log(
            "packetContent", 
            "message nak: ${message.messageId.toHex()}"
        )
        // Captured so the main-thread handler sees the count at the time of the nak, even if later
        // sends change it.
        val capturedRetryCount = retryCount
        MainScope().launch {
            onNakOnMain(message, capturedRetryCount)
        }
    }

    internal suspend fun sendEncodedMessage(msg: TransmitMessage) {
        AnalyticsController.log("SocketClient", "sendingMessage: ${msg.messageId.toHex()} - ${GlobalMessages.MobileToBaseMessage.getMessageType(msg.messageId)}")

        // The basic GPRS header is put in front of the encrypted packet without being encrypted.
        val data = if (msg.addBasicHeader) PingBuilder.basicGprsHeader else byteArrayOf()

        val encrypted = PacketEncoder.encrypt(msg.txPacket, security, DeviceSecurityController.cscmEnabled)
        sendPacket(data + encrypted)
    }

    internal suspend fun sendPacket(message: ByteArray) {

        // Local copy of the current socket
        val currentSocket = socket

        try {
            AnalyticsController.log("SocketClient", "writing bytes: ${message.toHex()}")
            if (currentSocket != null) {
                val datagram = Datagram(
                    ByteReadPacket(message),
                    currentSocket.remoteAddress
                )
                currentSocket.send(datagram)
            }
        } catch (ex: Throwable) {
            AnalyticsController.log("SocketClient", "sendMessage: Failed to send message -> $ex")
            when (ex) {
                is IOException -> {
                    // Only an IOException saying the network is unreachable rebuilds the socket at
                    // the active address; every other failure is only logged, and the message is
                    // not resent.
                    if (ex.message?.contains("Network is unreachable") == true) {
                        setupUdpSocket(active)
                    }
                }
            }
        }
    }
}
