/*
 * Decodes a job's price from a binary record and builds updated copies when a fare update arrives.
 * The byte constructor reads an unsigned fare, then an optional one- or two-byte flags field whose
 * bits decide which further fields follow, in order: cost, discount, percentage. Setters are
 * private, so changeFare returns a new instance.
 */
package com.ralvirex.driverapp.businesslogic.jobhistory.models

import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.base.datastructures.ByteReader
import kotlinx.serialization.Serializable

@Serializable
class JobPriceInfo {
    var fareFlags = 0
        private set
    var fare: Long = 0
        private set
    var cost: Long = 0
        private set
    var discount: Long = 0
        private set
    var discountPercentage = 0.0f
        private set

    constructor()

    /**
     * Input shorter than 4 bytes leaves every field zero; any decoding exception is logged and the
     * fields read before it are kept.
     */
    constructor(data: ByteArray) {
        try {
            if (data.size >= 4) {
                val reader = ByteReader(data)

                fare = reader.readUInt().toLong()
                if (data.size > 4) {
                    fareFlags = reader.readUByte().toInt()
                    // High bit set: a second flags byte follows
                    if (fareFlags and 0x7f.inv() != 0) {
                        fareFlags = fareFlags or (reader.readUByte().toInt() shl 8)
                    }
                }
                // Bit 0x0004 marks a cost; bit 0x0002 says it is sent separately, otherwise it
                // equals the fare.
                if (fareFlags and 0x0004 != 0) {
                    if (fareFlags and 0x0002 != 0) {
                        cost = reader.readUInt().toLong()
                    } else {
                        cost = fare
                    }
                }
                if (fareFlags and 0x0008 != 0) {
                    discount = reader.readUInt().toLong()
                }
                if (fareFlags and 0x0010 != 0) {
                    // Sent in hundredths: a short of 1250 gives 12.5.
                    discountPercentage = 0.01f * reader.readShort()
                }
            }
        } catch (e: Exception) {
            AnalyticsController.log("JobPriceInfo",
                "Exception occurred: ${e.message}"
            )
        }
    }

    /**
     * Copies every field, then overrides the fare (and cost when fareIsCost) and sets or clears
     * bit 0x0001 from fareFixed.
     */
    fun changeFare(aMessage: FareUpdateMessage): JobPriceInfo {
        val info = JobPriceInfo()

        info.fareFlags = fareFlags
        info.cost = cost
        info.discount = discount
        info.discountPercentage = discountPercentage
        info.fare = aMessage.fare.toLong()
        if (aMessage.fareIsCost) {
            info.cost = aMessage.fare.toLong()
        }
        if (aMessage.fareFixed) {
            info.fareFlags = fareFlags or 0x00000001
        } else {
            info.fareFlags = fareFlags and 0x00000001.inv()
        }
        return info
    }
}
