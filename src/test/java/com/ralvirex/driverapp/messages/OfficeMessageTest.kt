package com.ralvirex.driverapp.messages

import android.widget.FrameLayout
import android.widget.TextView
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.adapter.MessageCentreAdapter
import com.ralvirex.driverapp.controllers.MessageController
import com.ralvirex.driverapp.interrupt.BaseInterrupt.InterruptTags
import com.ralvirex.driverapp.offers.MainScreen
import com.ralvirex.driverapp.offers.OffersTestSupport
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.util.MessageDbHelper
import com.ralvirex.driverapp.util.MessageItem
import com.ralvirex.driverservice.IRalvirexServiceObserver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.mono.DriverService

/**
 * Office messages raised by the driver service: one reaches MessageController, is kept in the SQLite message
 * store and listed as unread until the driver reads it, an urgent one must be confirmed; on the main screen a
 * normal one shows and closes itself after the company's display time.
 */
@RunWith(RobolectricTestRunner::class)
class OfficeMessageTest {

    @After
    fun close() = MainScreen.close()

    @Test
    fun normalMessageClosesItselfAfterTheDisplayTime() {
        val main = MainScreen.open()
        val service = DriverService.get()
        val displayMs = service.deviceSecurity.systemSettings.iMessageDisplayTime * 1000L   // the company's seconds
        fun shown() = main.supportFragmentManager.findFragmentByTag(InterruptTags.MESSAGE.name) != null
        service.userMessage("Fuel card ready", IRalvirexServiceObserver.MESSAGE_FLAG_NORMAL)
        assertTrue(StartHarness.pumpUntil { shown() })

        StartHarness.pump(displayMs - 1000)
        assertTrue(shown())
        StartHarness.pump(1500)
        assertFalse(shown())
        assertTrue(MessageController.unreadMessages.isEmpty())
    }

    @Test
    fun urgentOfficeMessageIsStoredListedAndReadOnce() {
        OffersTestSupport.connect().userMessage("Call the office", IRalvirexServiceObserver.MESSAGE_FLAG_URGENT)
        assertTrue(StartHarness.pumpUntil { MessageDbHelper.hasUrgentUnreadMessages() })

        val unread = MessageController.unreadMessages
        assertEquals(listOf("Call the office"), unread.map { it.message })
        assertEquals(MessageItem.MessageType.URGENT, unread[0].messageType)
        assertTrue(unread[0].isForceConfirm)
        assertEquals(1, MessageDbHelper.messageCount())

        MessageController.markAsRead(unread[0])
        assertFalse(MessageDbHelper.hasUrgentUnreadMessages())
        assertTrue(MessageController.unreadMessages.isEmpty())
        assertEquals("Call the office", MessageDbHelper.getMessage(1)?.message)
    }

    @Test
    fun storeRules() {
        OffersTestSupport.connect()
        // A passenger-flagged message is never stored; a sent one is stored already read.
        MessageController.addIncoming("from the passenger", IRalvirexServiceObserver.MESSAGE_FLAG_PASSENGER)
        MessageController.addOutgoing("On my way", java.util.Calendar.getInstance())
        assertEquals(1, MessageDbHelper.messageCount())
        assertTrue(MessageController.unreadMessages.isEmpty())

        // A normal message is not force-confirm, so with the message centre open it is read on listing.
        MessageController.addIncoming("Fuel card ready", IRalvirexServiceObserver.MESSAGE_FLAG_NORMAL)
        MessageController.setMessageCentreOpen(true)
        assertTrue(MessageController.unreadMessages.isEmpty())
        MessageController.setMessageCentreOpen(false)
        assertEquals(2, MessageDbHelper.getMessages(1, 2).size)
    }

    @Test
    fun messageCentreShowsOlderRowsFromTheRangeReadForTheNewest() {
        OffersTestSupport.connect()
        listOf("One", "Two", "Three").forEach { MessageController.addOutgoing(it, java.util.Calendar.getInstance()) }
        val adapter = MessageCentreAdapter(StartHarness.app)
        val holder = adapter.onCreateViewHolder(FrameLayout(StartHarness.app), adapter.getItemViewType(0))
        fun text(position: Int): CharSequence {
            adapter.onBindViewHolder(holder, position)
            return holder.itemView.findViewById<TextView>(R.id.tvMessageItemText).text
        }
        // The newest row reads ids 1..3 at once; with the store emptied, the older rows still show from that read.
        assertEquals("Three", text(0))
        MessageDbHelper.recreateTable()
        assertEquals("Two", text(1))
        assertEquals("One", text(2))
    }
}
