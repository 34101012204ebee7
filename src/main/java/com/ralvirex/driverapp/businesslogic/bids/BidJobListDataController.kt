/*
 * Parses bid job list packets, keeps the newest as bidJobListSource, and passes its items to every
 * attached listener. When a choice comes back through sendSelectionList, the matching item is
 * marked selected. A response is then built from the message reference and the chosen reference
 * and sent through AwaitResponseManager. A selection succeeds only against the list most recently
 * stored by bidJobListHandler, so that handler must run first for the reference to match.
 */
package com.ralvirex.driverapp.businesslogic.bids

import com.ralvirex.driverapp.businesslogic.base.datastructures.ByteReader
import com.ralvirex.driverapp.businesslogic.base.datastructures.ByteWriter
import com.ralvirex.driverapp.businesslogic.base.services.AwaitResponseManager
import com.ralvirex.driverapp.businesslogic.bids.models.BidJobListData
import com.ralvirex.driverapp.businesslogic.bids.models.BidJobListDataSource
import com.ralvirex.driverapp.businesslogic.bids.models.SelectionItem
import com.ralvirex.driverapp.businesslogic.bids.models.SendBidJobListResponse
import com.ralvirex.driverapp.businesslogic.locale.controllers.EncodingController
import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages
import com.ralvirex.driverapp.businesslogic.udp.packets.Packet

object BidJobListDataController {
    private const val TITLE_LENGTH = 15
    /**
     * A plain list: attach adds duplicates, and remove drops only the first matching entry.
     */
    val listeners = mutableListOf<Interface>()

    /**
     * Replaced whole by each parsed packet, and the selection flags live on its items.
     */
    private var bidJobListSource = BidJobListDataSource()

    interface Interface {
        fun notifySelectionList(
            messageReference: Byte,
            screenTitle: String,
            listHeading: String?,
            toPass: List<SelectionItem>)
    }

    @JvmStatic
    fun attach(listener: Interface) {
        listeners.add(listener)
    }

    @JvmStatic
    fun remove(listener: Interface) {
        listeners.remove(listener)
    }

    fun bidJobListHandler(packet: Packet) {
        // An empty packet gives null, leaving the previous list in place with no listener calls.
        val dataSource = parse(packet) ?: return

        bidJobListSource = dataSource

        onBidJobListUpdate()
    }


    @JvmStatic
    fun sendSelectionList(messageReference: Byte, selectionReference: Short) : Boolean{
        // Rejects a selection made against an older list whose message reference no longer
        // matches.
        if (bidJobListSource.messageReference != messageReference) return false

        // Flags are cleared only once the reference is found, so exactly one item ends up
        // selected. An unknown reference returns false and keeps the earlier selection.
        bidJobListSource.items.find { it.reference == selectionReference }?.let { newSelectedItem ->
            bidJobListSource.items.forEach { it.isSelected = false }
            newSelectedItem.isSelected = true
        }?: return false


        return sendBidJobListResponse()

    }


    //region private functions

    private fun sendBidJobListResponse() : Boolean {
        val bidJobListResponse = SendBidJobListResponse(createResponseMessage())
        return AwaitResponseManager.sendCommandAwaitingResponse(bidJobListResponse,
            GlobalMessages.MessageSource.Default)
    }

    private fun parse(packet: Packet) : BidJobListDataSource? {
        val dataSource = BidJobListDataSource()
       val data = packet.data
        if (data.isEmpty())
            return null

       val reader= ByteReader(data)

        // Header layout: version, message reference, job count, timeout, then a 15-byte title with
        // all zero bytes stripped.
        val version = reader.readUByte()
        dataSource.messageReference = reader.readUByte().toByte()
        val jobCount = reader.readUByte().toInt()
        dataSource.messageTimeout = reader.readUByte().toInt()
        dataSource.screenTitle = EncodingController.getString(reader.readBytes(TITLE_LENGTH)
            .filter { it != 0.toByte() }.toByteArray())

        val references = (0 until jobCount).map {
            reader.readShort()
        }

        val remainingBytes = reader.readBytes(reader.remaining)
        // Job texts run up to the first zero byte
        val jobBytes = remainingBytes
            .takeWhile { it != 0.toByte() }
            .toByteArray()
        // zip stops at the shorter list, so 3 references with the text "A\nB" give two items, and
        // the third reference is dropped.
        val jobs = EncodingController.getString(jobBytes)
            .split('\n')

        dataSource.items = references.zip(jobs)
            .map { (reference, job) ->
                BidJobListData(job, reference)
            }

        // After the terminator: a length byte followed by the list heading
        dataSource.listHeading = remainingBytes.drop(jobBytes.size + 1)
            .takeIf { it.isNotEmpty() }
            ?.let { rest ->
                val size = rest.first().toInt().and(0xff)
                // Example: rest = [3, a, b, c] gives size 3, and 3 < 4, so the heading is a, b, c.
                // With no zero terminator, or a length byte at least rest.size, the heading is
                // null.
                rest.drop(1)
                    .takeIf {
                        size < rest.size
                    }?.take(size)
            }
            ?.toByteArray()?.let { EncodingController.getString(it) }

        return dataSource
    }

    private fun createResponseMessage() : ByteArray {
        val bidJobListResponseData = ByteWriter()

        // Message reference byte, then the selected item's reference as a short. If nothing is
        // selected, only the single byte is written.
        bidJobListResponseData.writeByte(bidJobListSource.messageReference)

        bidJobListSource.items.find {
            it.isSelected
        }?.let { selectedItem ->
            bidJobListResponseData.writeShort(selectedItem.reference)
        }

        return bidJobListResponseData.closeAndRetrieve()
    }

    private fun onBidJobListUpdate() {
        // Listeners are called in attach order on the thread that handled the packet, and each
        // receives the same mapped list.
        val selectionItems = bidJobListSource.items.map {
            SelectionItem(it.job, it.reference )
        }
        listeners.forEach {
            it.notifySelectionList(bidJobListSource.messageReference,
                bidJobListSource.screenTitle,
                bidJobListSource.listHeading,
                selectionItems)
        }


    }

    //endregion
}
