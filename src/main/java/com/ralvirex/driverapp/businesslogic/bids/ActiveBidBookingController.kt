/*
 * Turns active bid booking packets into a list and publishes it through a state flow, read via
 * activeBidBookingListFlow or list. onActiveBidBookingsReceived drops packets of one byte or less;
 * otherwise it switches ApiConfiguration.activeBidsEnabled on and hands the parsed list to
 * listUpdated. listUpdated emits only when the list differs from the current value.
 */
package com.ralvirex.driverapp.businesslogic.bids

import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.base.datastructures.ByteReader
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.bids.models.ActiveBidBooking
import com.ralvirex.driverapp.businesslogic.gps.utils.CoroutinesUtility
import com.ralvirex.driverapp.businesslogic.udp.packets.Packet
import com.ralvirex.driverapp.businesslogic.utils.ExtendedSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

object ActiveBidBookingController {

    /**
     * Starts as null, so list stays null until the first emission and "nothing received" can be
     * told apart from an empty list.
     */
    private val activeBidBookingList = MutableStateFlow<List<ActiveBidBooking>?>(null)
    val activeBidBookingListFlow = ExtendedSharedFlow<List<ActiveBidBooking>?>(activeBidBookingList)

    val list
        get() = activeBidBookingList.value

    //region public methods

    fun onActiveBidBookingsReceived(packet: Packet) {
        if (packet.data.size <= 1)
            return

        ApiConfiguration.activeBidsEnabled = true

        listUpdated(parse(packet.data))
    }

    @JvmStatic
    fun listUpdated(list: List<ActiveBidBooking>) {
        // List equality compares element by element, so a repeated identical list emits nothing.
        if (activeBidBookingList.value == list) return

        CoroutinesUtility.IOScope().launch {
            activeBidBookingList.emit(list)
        }
    }

    //endregion


    //region private methods

    private fun parse(data: ByteArray): List<ActiveBidBooking> {
        val list: MutableList<ActiveBidBooking> = ArrayList()
        val bReader = ByteReader(data)

        // Structure version
        val version = bReader.readUByte()

        // Array size
        val arraySize = bReader.readUByte().toInt()

        // arraySize is one unsigned byte, so at most 255 entries are read. Each entry is a
        // compressed long key, a compressed long value cut to Int, and one flag byte. The version
        // byte is read only to move past it.
        for (i in 0 until arraySize) {
            val key = bReader.readCompressedLong()

            val value = bReader.readCompressedLong().toInt()

            val isLastOrders = bReader.readUByte().toByte()

            list.add(ActiveBidBooking(key, value, isLastOrders))
        }

        AnalyticsController.log(
            TAG,
            "UDP:parse data array size  - ${list.size}"
        )

        return list
    }

    //endregion

    private const val TAG = "ActiveBidBookingController"
}
