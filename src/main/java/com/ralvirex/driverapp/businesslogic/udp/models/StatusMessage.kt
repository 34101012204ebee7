package com.ralvirex.driverapp.businesslogic.udp.models

import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.base.datastructures.ByteReader
import com.ralvirex.driverapp.businesslogic.locale.controllers.EncoderType
import com.ralvirex.driverapp.businesslogic.locale.controllers.EncodingController
import com.ralvirex.driverapp.businesslogic.mdtstatus.models.Penalty
import com.ralvirex.driverapp.businesslogic.mdtstatus.models.QueuePosition
import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages.BaseToMobileMessage
import com.ralvirex.driverapp.businesslogic.utils.JsonSerializer
import kotlinx.serialization.Serializable

/**
 * Representation of a `Message From Base to Mobile` in java/kotlin form.
 *
 * @property mode Gets status code.
 *
 * @property zone The zone being referenced to.
 *
 * @property position The position in the zone.
 *
 * @property hour The hour.
 *
 * @property minute The minute.
 *
 * @property busy Whether the status describes a busy state.
 */
@Serializable
public open class StatusMessage(
    private val packet: ByteArray? = null,
) {
    /**
     * Gets the mode.
     */
    public var mode: Int = 0
        protected set

    /**
     * Gets the zone.
     */
    public var zone: Int = 0

        protected set

    /**
     * Gets the zone to display, or 0 when the zone is hidden.
     */
    public val displayZone: Int
        get() = if (hideZone) 0 else zone

    /**
     * Gets the position in the zone.
     */
    public var position: UByte = 0u

        protected set

    /**
     * Gets the hour.
     */
    public var hour: UByte = 0u

        protected set

    /**
     * Gets the minute.
     */
    public var minute: UByte = 0u

        protected set

    /**
     * Gets whether the status is busy.
     */
    public var busy: Boolean = false

        protected set

    /**
     * Gets whether the status is hidden.
     */
    public var hidden: Boolean = false

        protected set

    /**
     * Gets whether the position/zone display is suppressed.
     */
    public var hideZone: Boolean = false

        protected set

    /**
     * Gets the driver callsign.
     */
    public var driverCallsign: String = ""

    /**
     * Gets the vehicle callsign.
     */
    public var vehicleCallsign: String = ""

    /**
     * Gets a list of the stages of the current job that have already been completed.
     */
    @Serializable(with = JsonSerializer.ByteArrayBase64Serializer::class)
    public var completedJobStages: ByteArray? = null

        protected set

    /**
     * Gets the current penalty.
     */
    public var penalty: Penalty? = null

        protected set

    /**
     * Gets the queue positions.
     */
    public var queuePositions: List<QueuePosition>? = null

        protected set

    /**
     * This block must stay below the property declarations, because initializers run in source
     * order and a default declared after it would overwrite the parsed value.
     */
    init {
        readStatus()
    }

    private fun readStatus() {
        try {
            // A null or empty packet leaves every field at its default: mode and zone 0, all flags
            // false.
            if (packet == null) return
            if (packet.isEmpty()) return

            val data = ByteReader(packet)
            // The five fixed status bytes are read first, and any bytes left after them are
            // treated as extra info.
            readStatus(data)
            readExtraInfo(data)
        } catch (e: Exception) {
            AnalyticsController.log("StatusMessage", "Failed to read status message: " + e.message)
        }
    }

    public fun readStatus(data: ByteReader) {
        // The mask keeps mode in the range 0..255.
        mode = data.readUByte().toInt() and 0xFF
        zone = data.readUByte().toInt() and 0xFF
        position = data.readUByte()
        hour = data.readUByte()
        minute = data.readUByte()

        // Mode is compared as a signed Byte against the message codes. The flags are only ever set
        // to true here, never cleared.
        mode.toByte().let {
            if (
                it == BaseToMobileMessage.StatusBusy.byte ||
                it == BaseToMobileMessage.ExtStatusBusy.byte
            ) {
                busy = true
            } else if (
                it == BaseToMobileMessage.StatusBusyNoPlot.byte ||
                it == BaseToMobileMessage.ExtStatusBusyNoPlot.byte
            ) {
                busy = true
                hideZone = true
            } else if (
                it == BaseToMobileMessage.StatusClearNoPlot.byte ||
                it == BaseToMobileMessage.ExtStatusClearNoPlot.byte
            ) {
                hideZone = true
            } else if (
                it == BaseToMobileMessage.StatusHidden.byte
            ) {
                hidden = true
            }
        }
    }

    public fun readExtraInfo(data: ByteReader) {
        // check if there is extra jobs completed info, if not, return
        if (!data.hasRemaining)
            return

        // read how many there are. If the highest bit is set, the lower 7 bits give the number of completed stages that follow.
        // if number doesn't have the highest bit set nothing more is read.
        val lengthByte = data.readUByte()
        // Any bit above the low seven means the top bit of the byte is set. For example, 0x83
        // reads 3 stage bytes, while 0x03 reads nothing.
        if (lengthByte.toInt() and 0x7F.inv() != 0) {
            val length = lengthByte.toInt() and 0x7F
            this.completedJobStages = data.readBytes(length)
        }
    }

    public fun readCallsign(data: ByteReader, length: Int): String {
        var callsign = EncodingController.getString(data.readBytes(length), EncoderType.UTF8)
        val nullIndex = callsign.indexOf('\u0000')
        if (nullIndex != -1) {
            callsign = callsign.substring(0, nullIndex)
        }

        return callsign
    }

    override fun toString(): String {
        return "StatusMessage(mode=$mode, zone=$zone, position=$position, hour=$hour, minute=$minute, busy=$busy, hidden=$hidden, hideZone=$hideZone, driverCallsign='$driverCallsign', vehicleCallsign='$vehicleCallsign', completedJobStages=${completedJobStages?.contentToString()}, penalty=$penalty)"
    }
}
