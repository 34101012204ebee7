package com.ralvirex.driverapp.businesslogic.taxidatasource

import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.base.controllers.XamarinController
import com.ralvirex.driverapp.businesslogic.base.services.SocketClient
import com.ralvirex.driverapp.businesslogic.devicesecurity.controllers.DeviceSecurityController
import com.ralvirex.driverapp.businesslogic.gps.controllers.GpsController
import com.ralvirex.driverapp.businesslogic.mdtstatus.controllers.MdtStatusController
import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages
import com.ralvirex.driverapp.businesslogic.udp.models.TransmitMessage
import com.ralvirex.driverapp.businesslogic.utils.toHex
import com.ralvirex.driverapp.businesslogic.utils.writeByte
import com.ralvirex.driverapp.businesslogic.utils.writeInt

object CommandEncoder {

    /**
     * Encodes a job-status command as a compressed-command packet, then sends it with 3 retry
     * attempts. Ringback, meter emulation, busy, auto-plot and emergency state change here as side
     * effects.
     */
    suspend fun transmitCommand(
        message: GlobalMessages.MobileToBaseMessage,
        command: Int,
        jobStage: Byte,
        source: GlobalMessages.MessageSource
    ) {
        val isBidMessage = message == GlobalMessages.MobileToBaseMessage.Bid
        val isCommandPlot = message == GlobalMessages.MobileToBaseMessage.CommandPlot

        // Clearing commands always write the job stage. On CommandPlot they also append odometer
        // data, and after sending they restart auto-plotting.
        val isLocationCommand = Commands.isClearingCommand(Commands.Command.getType(command))

        val attachGps = if (command != Commands.Command.Emergency.value && !isBidMessage && !isCommandPlot) {
            false
        } else {
            GpsController.isCurrentGpsAvailable
        }

        // Message type carries the message offset from Bid and the high bits of the command
        val messageType = (((message.value - GlobalMessages.MobileToBaseMessage.Bid.value) shl 2) or
                GlobalMessages.MobileToBaseMessage.CompressedCommandFirst.value or
                ((command and 0x3ff) shr 8)).toByte()

        AnalyticsController.log("PacketHandler", "messageType: " + messageType.toHex(), AnalyticsController.LogLevel.VERBOSE)

        // Only the low 8 bits of the command go into data; bits 8–9 travel in messageType. For
        // command 0x2A5, data starts with 0xA5 and messageType carries 2.
        var data = useCompressedCommands(command, attachGps)
        AnalyticsController.log("PacketHandler", "UseCompressedCommands -> data: " + data.toByteArray().toHex(), AnalyticsController.LogLevel.VERBOSE)

        // Job stage
        if (isLocationCommand || jobStage != (-1).toByte()) {
            // A jobStage of -1 means no stage. It is skipped unless the command is a clearing
            // command, which writes it even when it is -1.
            data.writeByte(jobStage)
        }

        if (isCommandPlot) {
            if (command == Commands.Command.Start.value) {
                // Order is command byte, optional GPS, job stage, then stamp. The stamp comes
                // before the distance data when both apply.
                data = attachDeviceStamp(data.toByteArray()).toMutableList()
            }

            if (isLocationCommand) {
                data = attachGpsDistance(data.toByteArray()).toMutableList()
                // PickedUp turns meter emulation on, and a clearing CommandPlot turns it off here.
                XamarinController.setMeterEmulation(false) // Reset meter emulator flag
            }
        }

        if (command == Commands.Command.PickedUp.value) {
            XamarinController.setMeterEmulation()
            MdtStatusController.makeBusy(null, !DeviceSecurityController.respectPickedUpTolerance, true)
        }

        // Every command other than Ringback clears the flag, so it stays set only until the next
        // command.
        if (command == Commands.Command.Ringback.value) {
            XamarinController.setDoingRingback(true)
        } else {
            XamarinController.setDoingRingback(false)
        }
        AnalyticsController.log("PacketHandler", "Transmitting Message -> data: " + data.toByteArray().toHex(), AnalyticsController.LogLevel.VERBOSE)
        transmitCommand(
            messageType, attachGps, data.toByteArray(), 3,
            source
        )

        if (isLocationCommand) {
            // Runs only after the packet has been handed to the socket client.
            AutoPlotController.updateAutoPlottingState(true)
        }

        if (command == Commands.Command.Emergency.value) {
            MdtStatusController.setEmergency()
        }
    }

    /**
     * Builds a transmit message and queues it on the socket client.
     * @param messageId Message type
     * @param gpsAttached Whether or not GPS is attached
     * @param data Data to send
     * @param retryAttempts The number of reattempts to send the message
     * @param source Source of the message
     * @param expectAck Whether or not an acknowledgement is required
     * @param removePrevious Whether the previous queued message is removed */
    suspend fun transmitCommand(
        messageId: Byte,
        gpsAttached: Boolean,
        data: ByteArray,
        retryAttempts: Byte,
        source: GlobalMessages.MessageSource,
        expectAck: Boolean = true,
        removePrevious: Boolean = false
    ) {
        var retryAttemptsVar = retryAttempts
        val controlValue = XamarinController.buildControlByte(expectAck, gpsAttached)

        // Set the private card bit if we have a private card
        if (MdtStatusController.status.privateCard) {
            // The top three bits of the retry byte carry payment flags, and the retry count shares
            // the low five. For example, 3 retries with a private card and an external card
            // payment gives 0xA3.
            retryAttemptsVar = (retryAttemptsVar.toInt() or 0x20).toByte()
        }

        // Set the PayByLink bit if we have a PayByLink at end payment
        if (MdtStatusController.status.payByLinkAtEnd) {
            retryAttemptsVar = (retryAttemptsVar.toInt() or 0x40).toByte()
        }

        // Set the External card bit if we have an External card payment
        if (MdtStatusController.status.externalCardPaymentTaken) {
            retryAttemptsVar = (retryAttemptsVar.toInt() or 0x80).toByte()
        }

        val message = TransmitMessage(messageId, retryAttemptsVar, controlValue, data, expectAck, source = source)
        AnalyticsController.log("PacketHandler", "transmit message data: " + message.txPacket.toHex(), AnalyticsController.LogLevel.VERBOSE)
        if (!removePrevious) {
            SocketClient.send(message)
        } else {
            // sendAndRemove is used instead of send only when removePrevious is true.
            SocketClient.sendAndRemove(message)
        }
    }

    /** Attaches GPS information to a data.
     * @param data Data to attach to.
     * @return Data with GPS information attached. */
    fun attachGps(data: ByteArray): ByteArray {
        // Appends the current position even when there is no fix.
        return data + GpsController.getCurrentGpsPosition().createMessage()
    }

    /** Writes command using short commands.
     * @param command Job status command
     * @param attachGps Whether or not the current position is attached.
     * @return A byte list containing the command to be written. */
    private fun useCompressedCommands(
        command: Int,
        attachGps: Boolean
    ): MutableList<Byte> {
        val data = byteArrayOf().toMutableList()
        data.add((command and 0xff).toByte())

        if (!attachGps) {
            return data
        }

        val currentGps = GpsController.getCurrentGpsPosition()
        if (!currentGps.haveFix) {
            // No fix: flag byte 0 without position
            data.writeByte(0.toByte())
        } else if (Commands.compressedCommandHeading) {
            // Position followed by heading
            data.writeByte((-127).toByte())
            data.writeInt(currentGps.latitudeMilliArcSeconds)
            data.writeInt(currentGps.longitudeMilliArcSeconds)
            data.writeByte(currentGps.byteHeading.toByte())
        } else {
            // Position only
            data.writeByte((-128).toByte())
            data.writeInt(currentGps.latitudeMilliArcSeconds)
            data.writeInt(currentGps.longitudeMilliArcSeconds)
        }
        return data
    }

    /**
     * Returns just the 4-byte stamp when ba is null. For example, stamp 0x01020304 yields 01 02 03
     * 04.
     */
    fun attachDeviceStamp(ba: ByteArray?): ByteArray {
        val deviceStamp = DeviceSecurityController.deviceStamp
        // Device stamp, big-endian
        val stamp = byteArrayOf(
            (deviceStamp shr 24).toByte(),
            (deviceStamp shr 16).toByte(),
            (deviceStamp shr 8).toByte(),
            deviceStamp.toByte()
        )
        if (ba == null) {
            return stamp
        }
        return ba + stamp
    }

    /** Attaches distance information to a data.
     * @param data Data to attach to.
     * @return Data with odometer distance and waiting time attached. */
    private fun attachGpsDistance(data: ByteArray): ByteArray {
        var returnData = data
        returnData += XamarinController.getOdometerDistance()
        returnData += XamarinController.getOdometerWaitingTime()

        return returnData
    }
}
