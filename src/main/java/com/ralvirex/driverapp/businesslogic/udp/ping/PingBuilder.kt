/*
 * Builds outgoing ping packets for the UDP link and recognizes ping acknowledgements, updating
 * tracking settings from them. When the location cache is off, buildPingPacket returns the
 * four-byte ID header plus a basic-ping byte. When it is on, cached locations are encoded and
 * framed by buildPing with the header, packet type, sequence number, control flags and a CRC16.
 * The sequence number and the two timing fields link building and ack parsing: an ack echoing the
 * last sent sequence number promotes lastPingTime to trackingSuccessTime, which selects the next
 * batch of locations.
 */
package com.ralvirex.driverapp.businesslogic.udp.ping

import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.base.services.CrcService
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.ping.controllers.LocationCache
import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages
import com.ralvirex.driverapp.businesslogic.udp.packets.ExtendedPacket
import com.ralvirex.driverapp.businesslogic.utils.addLittleEndian
import com.ralvirex.driverapp.businesslogic.zones.controllers.BusinessLogicZonesController
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.withContext
import kotlin.experimental.and
import kotlin.experimental.inv

object PingBuilder {
    private const val ControlFlagViewingZones: Byte = 1
    private const val PingWithData: Byte = 80
    private const val PingAckWithData: Byte = 112

    /**
     * Accepted as acknowledgements only when the data does not parse as an extended packet, and
     * only on an exact byte-for-byte match.
     */
    val pingAcks: List<ByteArray> = listOf(
        byteArrayOf(0x40),
        byteArrayOf(0x02, 0x23, 0x40, 0x03, 0xFF.toByte(), 0xFF.toByte())
    )

    /**
     * Ack parsing and cached-ping building both run on this one thread, so they never update the
     * sequence number and timing fields at the same time.
     */
    private val pingScope = newSingleThreadContext("PingBuilderThread")
    /**
     * Recomputed on every read so it follows the current ApiConfiguration: systemId then mdtId,
     * each as two bytes high byte first. For example, systemId 0x1234 gives 0x12, 0x34.
     */
    val basicGprsHeader: ByteArray get() = byteArrayOf(
        ApiConfiguration.systemId.shr(8).and(0xFF).toByte(), ApiConfiguration.systemId.and(0xFF).toByte(),
        ApiConfiguration.mdtId.shr(8).and(0xFF).toByte(), ApiConfiguration.mdtId.and(0xFF).toByte()
    )

    /**
     * Sequence number of the last framed ping. 0 means none has been sent yet, and 0 is skipped on
     * wraparound.
     */
    private var iSequenceNumber: Byte = 0
    var lastPingTime: Long = 0
    var trackingSuccessTime: Long = 0
    var trackingInterval = 5
    var trackingIgnoreDistance = false

    suspend fun buildPingPacket(): ByteArray {
        return if (LocationCache.enabled) {
            useLocationCache()
        } else {
            basicGprsHeader + GlobalMessages.MobileToBaseMessage.BasicPing.byte
        }
    }

    /**
     * Returns whether data is a ping ack and, for extended acks, the parsed packet. Extended
     * packets count only with the PingAckWithData type.
     */
    suspend fun isPingAck(data: ByteArray): Pair<Boolean, ExtendedPacket?> =
        withContext(pingScope) {
            val packet = ExtendedPacket.parse(data)
            if (packet == null) {
                pingAcks.forEach {
                    if (data.contentEquals(it)) {
                        return@withContext Pair<Boolean, ExtendedPacket?>(true, null)
                    }
                }
                return@withContext Pair<Boolean, ExtendedPacket?>(false, null)
            }
            if (packet.packetType != PingAckWithData) {
                return@withContext Pair<Boolean, ExtendedPacket?>(false, null)
            }
            // An ack for the last sent sequence number confirms the batch sent at lastPingTime, so
            // the next getTrackingData call starts after it.
            if (iSequenceNumber != 0.toByte() && packet.sequenceNumber == iSequenceNumber) {
                trackingSuccessTime = lastPingTime
            }
            if (packet.messageType == GlobalMessages.BaseToMobileMessage.TrackingPingAck && packet.length > 2) {
                if (LocationCache.enabled) {
                    // Read as unsigned seconds and stored in milliseconds; a byte of 0xFF gives
                    // 255000.
                    LocationCache.pingInterval = (packet.userData[1].toInt() and 0xFF) * 1000
                }
                trackingInterval = packet.userData[2].toInt() and 0xFF
                // Flags default to 0 when the packet is short
                val flags = if (packet.length > 4) packet.userData[4] else 0.toByte()
                // Masking with the inverse of 0x7F keeps only the top bit: flags 0x80 sets
                // trackingIgnoreDistance, while 0x7F clears it.
                trackingIgnoreDistance = flags.and(0x7F.toByte().inv()) != 0.toByte()
                return@withContext Pair<Boolean, ExtendedPacket?>(true, packet)
            }
            return@withContext Pair<Boolean, ExtendedPacket?>(true, packet)
        }

    /**
     * Sends the first cached location in full and each later one as a delta from its predecessor,
     * or an empty ping when the cache returns nothing.
     */
    private suspend fun useLocationCache(): ByteArray =
        withContext(pingScope) {
            val locations =
                LocationCache.getTrackingData(
                    trackingSuccessTime, trackingInterval,
                    trackingIgnoreDistance
                )
            if (locations.isNotEmpty()) {
                val initialLocation = locations[0]
                AnalyticsController.log("PingBuilder", "locations[0] timeOfDay: ${initialLocation.timeOfDay}")
                AnalyticsController.log("PingBuilder", "locations: $locations")

                // Kept so that a matching ack can promote it to trackingSuccessTime.
                lastPingTime = initialLocation.time
                val ls = ArrayList<Byte>()
                ls.add(GlobalMessages.MobileToBaseMessage.TrackingPing.byte)
                ls.add(initialLocation.status.byte)
                ls.addLittleEndian(initialLocation.timeOfDay.toInt(), 3)
                ls.addLittleEndian(initialLocation.latitude, 4)
                ls.addLittleEndian(initialLocation.longitude, 4)
                ls.add(initialLocation.heading)
                ls.add(initialLocation.speed)

                // Append all other locations in the list as deltas
                ls.add((locations.size - 1).toByte())
                for (i in 1 until locations.size) {
                    // Each delta is the previous value minus the current one. Time is in whole
                    // seconds truncated to one byte, so times of 10000 and 4000 ms give 6.
                    // Latitude and longitude deltas are written as two little-endian bytes.
                    val timeDiff = (locations[i - 1].time - locations[i].time) / 1000
                    val latitudeDiff = locations[i - 1].latitude - locations[i].latitude
                    val longitudeDiff = locations[i - 1].longitude - locations[i].longitude
                    ls.add(locations[i].status.byte)
                    ls.add(timeDiff.toInt().toByte())
                    ls.addLittleEndian(latitudeDiff, 2)
                    ls.addLittleEndian(longitudeDiff, 2)
                    ls.add(locations[i].heading)
                    ls.add(locations[i].speed)
                }
                return@withContext buildPing(ls)
            } else {
                val ls = ArrayList<Byte>()
                ls.add(GlobalMessages.MobileToBaseMessage.EmptyPing.byte)
                return@withContext buildPing(ls)
            }
        }

    private suspend fun buildPing(content: List<Byte>): ByteArray =
        withContext(pingScope) {
            val byteArray = ArrayList<Byte>()

            // A Byte increment wraps from 127 to -128 and from -1 to 0. Skipping 0 keeps it free
            // as the "nothing sent" marker that isPingAck checks.
            iSequenceNumber++
            if (iSequenceNumber == 0.toByte()) {
                iSequenceNumber++
            }

            val seqNumber = iSequenceNumber
            val controlFlags = if (BusinessLogicZonesController.viewingZones)
                ControlFlagViewingZones.toInt() else 0


            byteArray.add(ApiConfiguration.systemId.shr(8).and(0xFF).toByte())
            byteArray.add(ApiConfiguration.systemId.and(0xFF).toByte())
            byteArray.add(ApiConfiguration.mdtId.shr(8).and(0xFF).toByte())
            byteArray.add(ApiConfiguration.mdtId.and(0xFF).toByte())

            byteArray.add(PingWithData)           // iPacketType
            byteArray.add(seqNumber)              // iSequenceNumber
            byteArray.add(0x00)                 // iReserved
            byteArray.add(controlFlags.toByte())  // iControlFlags
            byteArray.addAll(content)

            // The CRC covers the header, packet type, sequence number, reserved byte, control
            // flags and content, and is appended high byte first.
            val crc = CrcService.calculateCrc16(byteArray.toByteArray())
            byteArray.add(crc.shr(8).and(0xFF).toByte())
            byteArray.add(crc.and(0xFF).toByte())

            return@withContext byteArray.toByteArray()
        }
}
