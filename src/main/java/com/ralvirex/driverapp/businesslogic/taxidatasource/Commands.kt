/*
 * Sends driver commands, destination-mode changes and auto-approve responses to the base. Each
 * send function builds a payload, wraps it in a SendMessageDelegate and hands it to
 * AwaitResponseManager.sendCommandAwaitingResponse. Later, each delegate's sendMessage launches
 * CommandEncoder on an IO coroutine and returns true at once. sendCommand first checks, in a fixed
 * order, for cases handled locally through XamarinController, and only sends a message when none
 * of them match. Command maps the numeric command ids to names.
 */
package com.ralvirex.driverapp.businesslogic.taxidatasource

import com.ralvirex.driverapp.businesslogic.base.controllers.XamarinController
import com.ralvirex.driverapp.businesslogic.base.services.AwaitResponseManager
import com.ralvirex.driverapp.businesslogic.gps.controllers.GpsController
import com.ralvirex.driverapp.businesslogic.gps.models.RalvirexDestination
import com.ralvirex.driverapp.businesslogic.gps.utils.CoroutinesUtility
import com.ralvirex.driverapp.businesslogic.locale.controllers.EncodingController
import com.ralvirex.driverapp.businesslogic.mdtstatus.controllers.MdtStatusController
import com.ralvirex.driverapp.businesslogic.parameters.MeterParameters
import com.ralvirex.driverapp.businesslogic.parameters.MiscParameters
import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages
import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages.MessageSource
import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages.MobileToBaseMessage
import kotlinx.coroutines.launch

/**
 * Commands module. Singleton class.
 */
object Commands {
    /**
     * Commands from driver to base. Access these using the corresponding function.
     */
    enum class Command constructor(val value: Int) {
        // non-standard/additional commands
        VehicleQuery(-11),
        /**
         * Negative values are the non-standard commands. Start is 0. Standard commands use
         * three-digit numbers.
         */
        ZoneEnquiry(-10),
        VoiceChannel2(-9),
        VoiceChannel1(-8),
        LoyaltyCard(-7),
        DocNumber(-6),
        CreditCard(-5),
        EtaCallback(-4),
        Plot(-3),
        Bid(-2),
        Fare(-1),
        Start(0),

        // standard commands
        LastTransaction(456),
        RequestFare(489),
        PhoneCustomer(490),
        AddVia(492),
        PaymentTaken(495),
        UndoNoJob(498),
        NearestJobsEnquiry(500),
        CancelRequests(965),
        LimitWork(966),
        PassengerPickedUp(967),
        PassengerDroppedOff(968),
        AcceptVehicle(970),
        RejectVehicle(971),
        AccountBalance(972),
        DriverTimeLeft(975),
        SoonToClear(977),
        LongBreak(978),
        FinishBreak(981),
        ShortBreak(982),
        BidRequest(983),
        AdvBooking(984),
        BreakRequest(985),
        Yes(986),
        No(987),
        PickedUp(988),
        VoiceRequest(990),
        Status(991),
        Direction(992),
        Finish(993),
        Outside(994),
        Clear(995),
        Ringback(996),
        Recover(997),
        NoJob(998),
        Emergency(999),

        // others
        Unknown(-1919);

        /**
         * getType searches values() in order and returns the first match, so any number not
         * listed, e.g. 1, gives Unknown.
         */
        companion object {
            /**
             * Companion object to return the correct command identifier
             * @param value the command id to check
             * @return the corresponding Command, if recognised, or Command.Unknown
             */
            fun getType(value: Int): Command {
                return values().firstOrNull { it.value == value } ?: Unknown
            }
        }
    }

    var compressedCommandHeading: Boolean = false
    var meterEmulationEnabled: Boolean = false


    /**
     * Zones outside 1..Zones.MAX_ZONES, e.g. 0 or 451, are not sent and the result is false. A
     * valid zone is sent as the command number with the VehicleQuery message and the default stage
     * of 0xFF.
     */
    fun sendVehicleQuery(zoneNumber: Int): Boolean {
        var commandSent = false
        if (zoneNumber in 1..Zones.MAX_ZONES) {
            commandSent = Commands.sendCommand(zoneNumber, commandMessage = GlobalMessages.MobileToBaseMessage.VehicleQuery)
        }
        return commandSent
    }

    fun sendDestinationMode(mode: Byte, destination: RalvirexDestination?): Boolean {
        // The payload starts with the mode byte, optionally followed by the destination's message.
        // The delegate later reads the payload's first byte to choose Enter or Leave.
        val data = if (destination != null) byteArrayOf(mode) + destination.buildMessage() else byteArrayOf(mode)
        return AwaitResponseManager.sendCommandAwaitingResponse(PerformSendDestinationMode(data), MessageSource.Default)
    }

    fun sendAutoApproveResponse(response: String, flags: Byte): Boolean {
        val responseBytes = EncodingController.getBytes(response)
        // The payload is length-prefixed: a 3-byte encoded response gives 5 bytes, which are 3,
        // the three response bytes, then flags.
        val data = byteArrayOf(responseBytes.size.toByte()) + responseBytes + flags
        return AwaitResponseManager.sendCommandAwaitingResponse(PerformSendAutoApproveResponse(data), MessageSource.Default)
    }

    /**
     * Used by sendCommand to decide whether a held signature is sent in place of the command.
     */
    fun isClearingCommand(command: Command): Boolean =
        command == Command.Clear || command == Command.PaymentTaken

    /**
     * Only the first matching branch runs. A null jobStage becomes 0xFF like the default, and
     * UByte 0xFF converts to Byte -1.
     */
    fun sendCommand(commandNumber: Int, jobStage: UByte? = 0xFF.toUByte(), commandMessage: MobileToBaseMessage = MobileToBaseMessage.CommandPlot): Boolean {
        // ToDo: does jobStage need default value of 0xFF? gets converted to Byte.
        val stage = if (jobStage != null) jobStage.toByte() else 0xFF.toByte()
        var commandSent = false
        val command = Command.getType(commandNumber)
        // The customer is phoned directly and no message goes to the base, so the result stays
        // false.
        if (commandNumber == Command.PhoneCustomer.value && MiscParameters.phoneCustomerDirect) {
            XamarinController.phoneCustomer(stage)
        } else if (commandNumber == Command.Clear.value && XamarinController.checkExternalMeter()) {
            // External Meter: if this was a clear command, check the meter is clear
        } else if (commandNumber == Command.PickedUp.value && MeterParameters.usingFareCalculator && !XamarinController.isMeterOn()) {
            // The fare calculation starts locally instead of sending PickedUp, and the result is
            // false.
            XamarinController.beginFareCalculation()
        } else if (MdtStatusController.status.awaitingSignature && isClearingCommand(command) && XamarinController.sendSignature()) {
            // If the MDT is holding a signature and a command to clear is pressed,
            // transmit the signature instead of clearing the job
            commandSent = true
        } else {
            // Every other case goes through the await-response manager, tagged with
            // MessageSource.Command.
            commandSent = AwaitResponseManager.sendCommandAwaitingResponse(PerformSendCommand(commandMessage, commandNumber, stage), MessageSource.Command)
        }
        return commandSent
    }

    /**
     * Holds the message type, command number and stage until AwaitResponseManager calls
     * sendMessage with the source to use.
     */
    class PerformSendCommand(private val commandMessage: MobileToBaseMessage, private val commandNumber: Int, private val jobStage: Byte) : AwaitResponseManager.SendMessageDelegate {
        override fun sendMessage(source: MessageSource): Boolean {
            // launch returns immediately, so true means the transmission was scheduled, not that
            // it completed.
            CoroutinesUtility.IOScope().launch {
                CommandEncoder.transmitCommand(commandMessage, commandNumber, jobStage, source)
            }
            return true
        }
    }

    class PerformSendDestinationMode(private val data: ByteArray) : AwaitResponseManager.SendMessageDelegate {
        override fun sendMessage(source: MessageSource): Boolean {
            CoroutinesUtility.IOScope().launch {
                // GPS availability is read once, so the same value decides whether GPS is attached
                // and is passed to transmitCommand.
                val transmitGps = GpsController.isCurrentGpsAvailable
                val destinationModePayload = if (transmitGps) CommandEncoder.attachGps(data) else data
                // A nonzero first payload byte selects EnterDestinationMode. A zero byte selects
                // LeaveDestinationMode.
                val destinationModeMessage = if (destinationModePayload.first() != 0.toByte()) MobileToBaseMessage.EnterDestinationMode else MobileToBaseMessage.LeaveDestinationMode
                CommandEncoder.transmitCommand(destinationModeMessage.byte, transmitGps, destinationModePayload, 3, source)
            }
            return true
        }
    }

    class PerformSendAutoApproveResponse(private val data: ByteArray) : AwaitResponseManager.SendMessageDelegate {
        override fun sendMessage(source: MessageSource): Boolean {
            CoroutinesUtility.IOScope().launch {
                // Auto-approve responses are sent without GPS, as the false flag shows.
                CommandEncoder.transmitCommand(MobileToBaseMessage.AutoApproveDriverResponse.byte, false, data, 3, source)
            }
            return true
        }
    }
}
