package com.ralvirex.driverapp.controllers

import android.os.Handler
import android.os.Looper
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
import com.ralvirex.driverapp.util.MessageDbHelper
import com.ralvirex.driverapp.util.MessageItem
import com.ralvirex.driverapp.util.UtilMethods
import java.util.Calendar
import java.util.UUID

object MessageController {

    fun onDriverLogin(driverID: Int) {
        val lastId = SettingsController.driverId
        // Messages are only wiped when a different driver logs in. The first login, with no stored
        // id, keeps existing rows.
        if (lastId != null && lastId != driverID){
            MessageDbHelper.recreateTable()
        }
        SettingsController.driverId = driverID
    }

    /**
     * Add a message to the database
     *
     * @param message : The body of the message
     * @param flag : The message flags; messages with flag 0x20 set are ignored
     */
    @JvmStatic
    fun addIncoming(message: String?, flag: Int) {

        // These messages are never stored, and they trigger no sound or notification.
        if((flag and 0x20) != 0) return

        val sentTime: Calendar = Calendar.getInstance()
        MessageDbHelper.handleReceiveMessage(message, sentTime, flag, false, false)

        handleMessageSound()
        notifyListeners()
    }

    @JvmStatic
    fun notifyListeners() {
        handler.removeCallbacks(notifyRunnable)
        // Removing any pending post first merges a burst of messages into one main-thread
        // notification.
        handler.post(notifyRunnable)
    }

    @JvmStatic
    fun addOutgoing(message: String?, sentTime: Calendar) {
        // Outgoing messages are stored with these fixed values and do not trigger sounds or
        // listeners.
        MessageDbHelper.handleReceiveMessage(
            message,
            sentTime,
            0x40000000,
            true,
            true
        )
    }


    /**
     * Attaches the listener to the manager
     * @param aListener listener to attach
     */
    @JvmStatic
    fun attach(aListener: Listener) {
        observers.add(aListener)
    }
    /**
     * Remove the listener from the manager
     * @param aListener listener to remove
     */
    @JvmStatic
    fun remove(aListener: Listener) {
        observers.remove(aListener)
    }

    /**
     * Listener to notify of some message actions
     */
    interface Listener {
        fun onNewMessage()
    }

    /**
     * Get the unread messages and alert as required
     *
     * @return list of unread messages
     */
    val unreadMessages: List<MessageItem>
        @JvmStatic
        get() {

            // Play appropriate sounds
            handleMessageSound()

            // If there are unalerted messages, and the app is ready for work set them to alerted
            if (MessageDbHelper.hasUnAlertedMessages() && UtilMethods.isAppReadyForWork) {
                MessageDbHelper.markAllMessagesAlerted()
            }

            val messageIterable: List<MessageItem> = MessageDbHelper.unreadMessages()

            return messageIterable
                .mapNotNull {
                    // While the message centre is open, only force-confirm messages are returned.
                    // The rest are marked read here and dropped.
                    val message = if (!it.isForceConfirm && messageCentreOpen) {
                        null
                    } else {
                        it
                    }
                    if (message == null) {
                        markAsRead(it)
                    }
                    message
                }

        }

    /**
     * Mark a message as read
     */
    @JvmStatic
    fun markAsRead(item: MessageItem) {
        item.isRead = true
        MessageDbHelper.markMessageAsRead(item.rowId)

        // The urgent sound keeps playing until the last urgent unread message is read.
        if (!MessageDbHelper.hasUrgentUnreadMessages()) {
            SoundController.stopSound(SoundController.SoundType.URGENT_MESSAGE)
        }
    }

    /**
     * Marks all messages as read
     */
    @JvmStatic
    fun markAllAsRead() {
        MessageDbHelper.markAllAsRead()
        SoundController.stopSound(SoundController.SoundType.URGENT_MESSAGE)
    }

    /**
     * Called to keep track of whether the Message Centre is open so that unread messages which don't need
     * confirmation are marked as read while it is open.
     */
    @JvmStatic
    fun setMessageCentreOpen(messageCentreOpen: Boolean) {
        MessageController.messageCentreOpen = messageCentreOpen
    }

    private fun handleMessageSound() {

        // Play the urgent message sound if there are any unalerted urgent messages and the app is ready for
        // work
        if (MessageDbHelper.hasUnAlertedUrgentMessages() && UtilMethods.isAppReadyForWork) {
            SoundController.playSound(SoundController.SoundType.URGENT_MESSAGE)
            // Marking alerted after playing limits each sound to one play per batch. Urgent takes
            // precedence over normal.
            MessageDbHelper.markAllMessagesAlerted()

        } else if (MessageDbHelper.hasUnAlertedMessages() && UtilMethods.isAppReadyForWork) {
            SoundController.playSound(SoundController.SoundType.NEW_MESSAGE)
            MessageDbHelper.markAllMessagesAlerted()

        }

    }

    /**
     * Bound to the main looper, so observers always run on the main thread whatever thread posts.
     */
    private val handler:Handler = Handler(Looper.getMainLooper())
    private val observers = mutableListOf<Listener>()
    private val notifyRunnable = Runnable {
        // Iterating a copy lets observers attach or remove themselves during notification.
        for (observer in observers.toList()) {
            observer.onNewMessage()
        }
    }

    @JvmStatic
    var messageUUID: UUID? = null
    private var messageCentreOpen = false
}
