/*
 * Keeps an in-memory list of driver messages, stores it in a binary file and sends the driver's
 * responses over the socket. update merges incoming messages by Number under a mutex on an IO
 * coroutine, notifies observers on the main scope and then writes the file; init reads that file
 * back in the same layout. sendKnownDriverMessage raises loadingState and sends a payload built
 * from a stored message, and onMessageAck lowers it and publishes the result with a timestamp.
 * Observers only learn that the list changed, not what changed.
 */
package com.ralvirex.driverapp.businesslogic.messages.controllers

import com.ralvirex.driverapp.businesslogic.SystemTime
import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.base.controllers.XamarinController
import com.ralvirex.driverapp.businesslogic.base.datastructures.ByteReader
import com.ralvirex.driverapp.businesslogic.base.datastructures.ByteWriter
import com.ralvirex.driverapp.businesslogic.base.services.CrcService
import com.ralvirex.driverapp.businesslogic.base.services.SocketClient
import com.ralvirex.driverapp.businesslogic.file.controllers.FileHandler
import com.ralvirex.driverapp.businesslogic.gps.utils.CoroutinesUtility
import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages
import com.ralvirex.driverapp.businesslogic.udp.models.TransmitMessage
import com.ralvirex.driverapp.businesslogic.utils.toHex
import com.ralvirex.driverservice.RalvirexDriverMessage

import kotlin.jvm.JvmStatic

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CopyOnWriteArrayList

object DriverMessageController {

    private val observers = mutableListOf<DriverMessageListener>()
    @JvmField
    val ackState = MutableStateFlow(false to 0L)
    @JvmField
    val loadingState = MutableStateFlow(false)

    @JvmStatic
    val driverMessages: MutableList<RalvirexDriverMessage> = CopyOnWriteArrayList()

    /**
     * Only update and loadDriverMessages take this lock; readers such as getMessage and
     * sendKnownDriverMessage do not.
     */
    private val listMutex = Mutex()

    @JvmStatic
    val isEmpty: Boolean
        get() = driverMessages.isEmpty()

    @JvmStatic
    fun init() {
        loadDriverMessages()
    }

    @JvmStatic
    fun update(
        newDriverMessages: ArrayList<RalvirexDriverMessage>,
        all: Boolean
    ) {
        // Returns at once; the merge, notification and save happen later on the IO scope.
        CoroutinesUtility.IOScope().launch { listMutex.withLock {
            if (all) {
                driverMessages.clear()
            }
            newDriverMessages.forEach { newMessage ->
                val index = driverMessages.indexOfFirst { it.Number == newMessage.Number }
                if (index != -1) {
                    driverMessages.removeAt(index)
                    driverMessages.add(index, newMessage)
                } else {
                    driverMessages.add(newMessage)
                }
            }
            // Launched separately, so observers may run before the save below finishes.
            MainScope().launch { notifyAllObservers() }
            saveMessagesToFile(false)
        } }
    }

    /**
     * The write order must match the read order in loadDriverMessages: a count, then for each
     * message its number, its text and its max response length as a single byte.
     */
    private suspend fun saveMessagesToFile(overwrite: Boolean) {
        val writer = ByteWriter()
        writer.writeShort(driverMessages.size.toShort())
        driverMessages.forEach {
            writer.writeShort(it.Number)
            writer.writeString(it.Message)
            writer.writeByte(it.MaxResponseLength.toByte())
        }
        val data = writer.closeAndRetrieve()
        AnalyticsController.log("DriverMessageController", "DriverMessages: data -> ${data.toHex()}, messages -> ${driverMessages.map { it.Message }}" )
        FileHandler.writeBinaryFile("GGG", data, overwrite)
    }

    @JvmStatic
    fun attach(observer: DriverMessageListener) {
        this.observers.add(observer)
    }

    @JvmStatic
    fun remove(observer: DriverMessageListener) {
        this.observers.remove(observer)
    }

    @JvmStatic
    fun getMessage(number: Short): RalvirexDriverMessage? {
        return driverMessages.firstOrNull { it.Number == number }
    }

    @JvmStatic
    fun sendKnownDriverMessage(messageNumber: Short, response: String) {
        CoroutinesUtility.IOScope().launch {
            loadingState.emit(true)
            val driverMessage = driverMessages.firstOrNull { it.Number == messageNumber }
                ?: run { loadingState.emit(false); return@launch }
            val crc = CrcService.calculateCrc16(driverMessage.Message.toByteArray())
            // Payload: message number, CRC16 of the message text, then response length and bytes
            val payload = mutableListOf<Byte>()
            // Low byte first. For example, number 258 becomes bytes 2, 1; the CRC below uses the
            // same order.
            payload.add(messageNumber.toByte())
            payload.add((messageNumber.toInt() shr 8).toByte())
            payload.add(crc.toByte())
            payload.add((crc shr 8).toByte())
            // An empty response is sent as a zero length with no text bytes after it.
            if (response.isEmpty()) {
                payload.add(0.toByte())
            } else {
                val responseBytes = response.toByteArray()
                payload.add(responseBytes.size.toByte())
                payload.addAll(responseBytes.toList())
            }

            SocketClient.send(
                TransmitMessage(
                    GlobalMessages.MobileToBaseMessage.DriverMessage.byte,
                    controlByte = XamarinController.buildControlByte(true, false),
                    data = payload.toByteArray(),
                    source = GlobalMessages.MessageSource.DriverMessage
                )
            )
        }
    }

    private fun loadDriverMessages() {
        CoroutinesUtility.IOScope().launch { listMutex.withLock {
            try {
                // A missing file leaves the current list as it is.
                val data = FileHandler.getBinaryFile("GGG", false) ?: return@launch
                val reader = ByteReader(data)
                // Read unsigned, so the count is between 0 and 65535.
                val totalCount = reader.readUShort().toInt().coerceAtLeast(0)
                driverMessages.clear()
                for (index in 0..< totalCount) {
                    driverMessages.add(
                        RalvirexDriverMessage().apply {
                            Number = reader.readUShort().toShort()
                            Message = reader.readString()
                            MaxResponseLength = reader.readUByte().toShort()
                        }
                    )
                }
                AnalyticsController.log("DriverMessageController", "messages: ${driverMessages.map { it.Message }}")
            } catch (e: Exception) {
                AnalyticsController.log("DriverMessageController", "failed to load messages: ${e.message}")
            }
        } }
    }

    /**
     * Ends the loading state that sendKnownDriverMessage started and passes the ack or nak on
     * together with its retry count.
     */
    suspend fun onMessageAck(ack: Boolean, retryCount: Int) {
        loadingState.emit(false)
        ackState.emit(ack to SystemTime.now)
        XamarinController.onAckOrNak(GlobalMessages.MessageSource.DriverMessage.value, ack, retryCount)
    }

    internal fun notifyAllObservers() {
        // Iterates over a copy, so a listener can attach or remove itself during the callback
        // without changing the list being looped over.
        observers.toList().forEach { it.onDriverMessagesChanged() }
    }

    interface DriverMessageListener {
        fun onDriverMessagesChanged()
    }
}
