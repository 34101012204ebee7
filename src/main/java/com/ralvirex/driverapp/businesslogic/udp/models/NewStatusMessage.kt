package com.ralvirex.driverapp.businesslogic.udp.models

import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.base.datastructures.ByteReader
import com.ralvirex.driverapp.businesslogic.locale.controllers.EncodingController
import com.ralvirex.driverapp.businesslogic.mdtstatus.models.Penalty
import com.ralvirex.driverapp.businesslogic.mdtstatus.models.QueuePosition
import kotlinx.serialization.Serializable

/**
 * Status message parsed from the raw packet data.
 *
 * Base bytes:
 *  0 - mode (NewStatusBusy for busy, otherwise clear)
 *  if > 3 bytes:
 *  1 - hour:       00011111
 *    - hidden:     00100000
 *    - hide zone:  01000000
 *    - meter:      10000000 (enable meter)
 *  2 - minute:     01111110
 *    - zone MSB:   00000001 (MSB of 9 bit zone)
 *  3 - zone:       8 LSBs of 9 bit zone
 *  if > 4 bytes:
 *  4 - busy flags when busy, otherwise clear flags with the position in 00111111
 *
 * Tagged fields (any number, parsing stops at the first unknown tag):
 *  00VVVDDD                  callsigns: vehicle callsign of VVV bytes, driver callsign of DDD bytes
 *  010LLLLL                  completed job stages: L bytes
 *  011LLLLL                  backup queue positions: L pairs of (queue id, position)
 *  100xxxxx                  penalty: tag and one data byte
 *  1010HHHH LLLLLLLL         seconds until waiting allowed (12 bit value)
 *  1011000M xxxxxxxx         seconds in destination mode, in minutes if M is set
 *  10110010 xxxxxxxx         extra flags
 *  10110011 xxxxxxxx         prebook mode minutes
 *  101101TM xxxxxxxx         remaining working time, in minutes if M is set, in tens if T is set
 *
 * Notes:
 *  - position of 63 is replaced by 255
 */
@Serializable
class NewStatusMessage(private val packetData: ByteArray = ByteArray(0)): StatusMessage() {

    // additional values
    var secondsUntilWaitingAllowed: Int = -1
        /**
         * -1 means the tag was not in the packet. A tag seen twice keeps the last value.
         */
        private set
    var secondsInDestinationMode: Int = -1
        private set
    var prebookModeMinutes: Int = -1
        private set
    var remainingWorkingTimeSeconds: Int = -1
        private set
    /**
     * This stays 0 when the message is not busy or has no byte 4, so every busy getter below reads
     * false except fareRequired.
     */
    var busyFlags: UByte = 0u
        private set
    var clearFlags: UByte = 0u
        private set
    var extraFlags: UByte = 0u
        private set

    // meter flag
    var enableMeter = false
        private set

    // busy flags
    val pickedUp: Boolean
        get() = busyFlags.toInt() and BUSY_FLAG_POB.toInt() != 0
    val rankJob: Boolean
        get() = busyFlags.toInt() and BUSY_FLAG_RANK_JOB.toInt() != 0
    val plotDestination: Boolean
        get() = busyFlags.toInt() and BUSY_FLAG_PLOT_DESTINATION.toInt() != 0
    /**
     * This is inverted: it is true when the not-required bit is clear, so it reads true whenever
     * busyFlags is 0.
     */
    val fareRequired: Boolean
        get() = busyFlags.toInt() and BUSY_FLAG_FARE_NOT_REQUIRED.toInt() == 0
    val hideDestination: Boolean
        get() = busyFlags.toInt() and BUSY_FLAG_HIDE_DESTINATION.toInt() != 0
    val ringBackDone: Boolean
        get() = busyFlags.toInt() and BUSY_FLAG_RINGBACK_DONE.toInt() != 0
    val awaitingSignature: Boolean
        get() = busyFlags.toInt() and BUSY_FLAG_AWAITING_SIGNATURE.toInt() != 0
    val eligibleForFOB: Boolean
        get() = busyFlags.toInt() and BUSY_FLAG_ELIGIBLE_FOR_FOB.toInt() != 0

    // init
    init {
        this.instantiate()
    }

    // parses the packet data into the fields
    private fun instantiate() {
        // Any failure mid-parse is logged and swallowed. Fields set before it keep their parsed
        // values, and the rest keep their defaults.
        try {
            // byte reader for packet data
            val packetReader = ByteReader(packetData)

            // base
            mode = packetReader.readUByte().toInt()
            busy = (mode == GlobalMessages.BaseToMobileMessage.NewStatusBusy.value)

            // time, zone and flags - 3 bytes
            if(packetReader.size > 3) {
                // time from hour, minute, zone
                val bigByte = packetReader.readUByte()
                val smallerByte = packetReader.readUByte()
                hour = bigByte and HOUR_MASK.toUByte()
                // The minute sits in bits 1-6, and the low bit is the zone MSB. For example, 0x79
                // masks to 0x78, and the shift gives 60.
                minute = smallerByte.toInt().and(MINUTE_MASK.toInt()).shr(1).toUByte()
                // The 9-bit zone runs from 0 to 511. The low bit of byte 2 becomes bit 8, so an
                // MSB of 1 and a byte 3 of 44 give 300.
                zone = (smallerByte.toInt().and(1).shl(8)).or((packetReader.readUByte().toInt()))
                // flags (from the hour byte)
                hidden = (bigByte and FLAG_HIDDEN.toUByte()).toInt() != 0
                hideZone = (bigByte and FLAG_HIDE_ZONE.toUByte()).toInt() != 0
                enableMeter = (bigByte and FLAG_ENABLE_METER.toUByte()).toInt() != 0
            }
            // Byte 4 is only read when the packet is longer than 4 bytes, so tags start at byte 5.
            // busy must already be set so that this byte lands in the right field.
            if (packetReader.size > 4) {
                val dataByte: UByte = packetReader.readUByte()
                if (busy) {
                    busyFlags = dataByte
                } else {
                    clearFlags = dataByte
                    position = dataByte and POSITION_MASK.toUByte()
                    // Only the low six bits are the position, so 0-62 pass through and 63 becomes
                    // 255. The upper bits stay only in clearFlags.
                    if(position == POSITION_MASK.toUByte()) { position = 255u } // 63 is replaced by 255
                }
            }
            // Each tag byte is read before it is dispatched, so an unknown tag is consumed and
            // every byte after it is ignored. The loop body is empty because setTagFields does the
            // reading.
            while (packetReader.hasRemaining && !setTagFields(packetReader, packetReader.readUByte())) {}
        }catch (ex: Exception){
            AnalyticsController.log("NewStatusMessage", "Failed to instantiate: ${ex.message}")
        }
    }

    // returns true when the tag is unknown and parsing should stop
    private fun setTagFields(packetReader: ByteReader, tagAndLength: UByte): Boolean {
        // The tag ranges do not overlap. 0x00-0x3F are callsigns, 0x40-0x5F stages, 0x60-0x7F
        // queues, 0x80-0x9F penalty and 0xA0-0xAF waiting seconds. 0xB0-0xB7 are tags followed by
        // one byte. 0xB8 and above stop parsing.
        if (tagAndLength.and(0xC0u).toInt() == 0) {
            // callsigns
            val vehicleCallsignLength = (tagAndLength and 0x38u).toInt() shr 3
            vehicleCallsign = EncodingController.getString(packetReader.readBytes(vehicleCallsignLength))
            driverCallsign = EncodingController.getString(packetReader.readBytes((tagAndLength and 0x07u).toInt()))
        } else if (tagAndLength.and(0xE0u).toInt() == 0x40) {
            // previous pickup stages
            completedJobStages = packetReader.readBytes((tagAndLength and MULTI_PICKUP_STAGES_LENGTH_MASK.toUByte()).toInt())
        } else if (tagAndLength.and(0xE0u).toInt() == 0x60) {
            // backup queue positions
            val backupQeuePositionsLength = (tagAndLength and BACKUP_QUEUE_POSITIONS_LENGTH_MASK.toUByte()).toInt()
            val backupQueuePositionsList = ArrayList<QueuePosition>(backupQeuePositionsLength)
            for (i in 0 until backupQeuePositionsLength) {
                val queueId = packetReader.readUByte()
                val queuePosition = packetReader.readUByte()
                backupQueuePositionsList += QueuePosition(queueId, queuePosition)
            }
            // A later queue tag replaces the whole list rather than adding to it. A length of 0
            // sets an empty list.
            this.queuePositions = backupQueuePositionsList
        } else if (tagAndLength.and(0xE0u) == PENALTY_TAG.toUByte()) {
            // penalty
            penalty = Penalty(tagAndLength.toByte(), packetReader.readUByte())
        } else if (tagAndLength.and(0xF0u) == SECONDS_UNTIL_WAITING_ALLOWED_TAG.toUByte()) {
            // seconds
            secondsUntilWaitingAllowed =
                (tagAndLength.and((SECONDS_UNTIL_WAITING_ALLOWED_DATA_MASK.toUByte())).toInt() shl 8)
            // This is a 12-bit value up to 4095, with the tag's low nibble as the high part. For
            // example, tag 0xA3 followed by 0x20 gives 0x320 = 800 seconds.
            secondsUntilWaitingAllowed =
                packetReader.readUByte().toInt().or(secondsUntilWaitingAllowed)
        } else if (tagAndLength.and(0xFEu) == DESTINATION_MODE_TAG.toUByte()) {
            // destination mode
            secondsInDestinationMode = packetReader.readUByte().toInt()
            // With the minutes bit set, the value reaches up to 255 * 60 = 15300 seconds.
            if ((tagAndLength and DESTINATION_MODE_DATA_MASK.toUByte()).toInt() == DESTINATION_MODE_FLAG_MINUTES.toInt()) {
                secondsInDestinationMode *= 60
            }
        } else if (tagAndLength == EXTRA_FLAGS_TAG.toUByte()) {
            extraFlags = packetReader.readUByte()
        } else if (tagAndLength == PREBOOK_MODE_TAG.toUByte()) {
            prebookModeMinutes = packetReader.readUByte().toInt()
        } else if (tagAndLength.and(0xFCu) == REMAINING_WORKING_TIME_TAG.toUByte()) {
            // Both flags multiply, so one byte covers up to 255 * 60 * 10 = 153000 seconds. For
            // example, tag 0xB7 with 30 gives 18000.
            remainingWorkingTimeSeconds = packetReader.readUByte().toInt()
            if ((tagAndLength and REMAINING_WORKING_TIME_FLAG_MINUTES.toUByte()).toInt() != 0) {
                remainingWorkingTimeSeconds *= 60
            }
            if ((tagAndLength and REMAINING_WORKING_TIME_FLAG_TENS.toUByte()).toInt() != 0) {
                remainingWorkingTimeSeconds *= 10
            }
        } else {
            return true
        }
        return false
    }

    // toString (for debug output and implemented for logging)
    override fun toString(): String {
        return "NewStatusMessage(" +
                "secondsUntilWaitingAllowed=$secondsUntilWaitingAllowed, " +
                "secondsInDestinationMode=$secondsInDestinationMode, " +
                "prebookModeMinutes=$prebookModeMinutes, " +
                "remainingWorkingTimeSeconds=$remainingWorkingTimeSeconds, " +
                "busyFlags=$busyFlags, " +
                "clearFlags=$clearFlags, " +
                "extraFlags=$extraFlags, " +
                "enableMeter=$enableMeter, " +
                "pickedUp=$pickedUp, " +
                "rankJob=$rankJob, " +
                "plotDestination=$plotDestination, " +
                "fareRequired=$fareRequired, " +
                "hideDestination=$hideDestination, " +
                "ringBackDone=$ringBackDone, " +
                "awaitingSignature=$awaitingSignature, " +
                "eligibleForFOB=$eligibleForFOB)" +
                "\n\nStatusMessage(" +
                "mode=$mode, " +
                "zone=$zone, " +
                "position=$position, " +
                "hour=$hour, " +
                "minute=$minute, " +
                "busy=$busy," +
                "hidden=$hidden, " +
                "hideZone=$hideZone, " +
                "driverCallsign='$driverCallsign', " +
                "vehicleCallsign='$vehicleCallsign'," +
                "completedJobStages=${completedJobStages?.contentToString()}, " +
                "penalty=$penalty)"
    }

    /**
     * Tags and masks at 0x80 or above are stored as signed bytes via toByte. They are turned back
     * with toUByte before comparing, which restores the same bit pattern.
     */
    companion object {
        const val CALLSIGNS_TAG: Byte = 0x00
        const val CALLSIGNS_LENGTH_MASK: Byte = 0x3F
        const val MULTI_PICKUP_STAGES_TAG: Byte = 0x40
        const val MULTI_PICKUP_STAGES_LENGTH_MASK: Byte = 0x1F
        const val BACKUP_QUEUE_POSITIONS_TAG: Byte = 0x60.toByte()
        const val BACKUP_QUEUE_POSITIONS_LENGTH_MASK: Byte = 0x1F
        const val PENALTY_TAG: Byte = 0x80.toByte()
        const val PENALTY_DATA_MASK: Byte = 0x1F

        const val SECONDS_UNTIL_WAITING_ALLOWED_TAG: Byte = 0xA0.toByte()
        const val SECONDS_UNTIL_WAITING_ALLOWED_DATA_MASK: Byte = 0x0F
        const val DESTINATION_MODE_TAG: Byte = 0xB0.toByte()
        const val DESTINATION_MODE_FLAG_MINUTES: Byte = 1
        const val DESTINATION_MODE_DATA_MASK: Byte = 0x01
        const val EXTRA_FLAGS_TAG: Byte = 0xB2.toByte()

        const val PREBOOK_MODE_TAG: Byte = 0xB3.toByte()
        const val REMAINING_WORKING_TIME_TAG: Byte = 0xB4.toByte()
        const val REMAINING_WORKING_TIME_FLAG_MINUTES: Byte = 1
        const val REMAINING_WORKING_TIME_FLAG_TENS: Byte = 2
        const val REMAINING_WORKING_TIME_DATA_MASK: Byte = 0x03

        const val HOUR_MASK: Byte = 0x1F //(000_11111)
        const val MINUTE_MASK: Byte = 0x7E //(011_1111_0) -- does not use zone MSB
        const val FLAG_ENABLE_METER:Byte = 0x80.toByte() //(100_00000) -- flag to enable/disable meter
        const val FLAG_HIDDEN:Byte = 0x20 //(001_00000) -- flag to show in Hidden pin
        const val FLAG_HIDE_ZONE:Byte = 0x40 //(010_00000) -- flag to hide the zone
        const val POSITION_MASK: Byte = 0x3F // 63 is replaced by 255

        const val BUSY_FLAG_POB: Byte = 0x01 //(0000_0001) -- BUSY flag for POB
        const val BUSY_FLAG_RANK_JOB: Byte = 0x02 //(0000_0010) -- BUSY flag for Job based on rank
        const val BUSY_FLAG_PLOT_DESTINATION: Byte = 0x04 //(0000_0100) -- BUSY flag if plot is destination
        const val BUSY_FLAG_FARE_NOT_REQUIRED: Byte = 0x08 //(0000_1000) -- BUSY flag if fare is not required
        const val BUSY_FLAG_HIDE_DESTINATION: Byte = 0x10 //(0001_0000) -- BUSY flag if destination is hidden
        const val BUSY_FLAG_RINGBACK_DONE: Byte = 0x20 //(0010_0000) -- BUSY flag if the ringback is done
        const val BUSY_FLAG_AWAITING_SIGNATURE: Byte = 0x40 //(0100_0000) -- BUSY flag if job is awaiting signature
        const val BUSY_FLAG_ELIGIBLE_FOR_FOB: Byte = 0x80.toByte() //(1000_0000) -- BUSY flag indicate if job is eligible for FOB
    }
}
