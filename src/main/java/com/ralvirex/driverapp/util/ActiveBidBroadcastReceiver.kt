/*
 * Answers a notification action broadcast by first cancelling the active bid notification through
 * the shared ActiveBidController, then reading the action and booking ID extras and calling
 * bidForJob or skipBid for that booking. The notification is cancelled even when the intent is
 * null or its extras are missing.
 */
package com.ralvirex.driverapp.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.ralvirex.driverapp.controllers.ActiveBidController

/**
 * Handles the bid and skip buttons of the active bid notification.
 */
class ActiveBidBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val controller = ActiveBidController.instance
        controller.cancelNotification()

        if (intent != null) {
            // From API 33 the typed getSerializableExtra is used; older versions use the
            // deprecated untyped form and a nullable cast, which yields null when the extra is
            // absent.
            val action = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getSerializableExtra(ActiveBidController.BID_NOTIFICATION_ACTION, ActiveBidController.NotificationAction::class.java)
            } else {
                @Suppress("DEPRECATION") intent.getSerializableExtra(ActiveBidController.BID_NOTIFICATION_ACTION) as ActiveBidController.NotificationAction?
            }
            // 0 is the default for a missing extra, so a booking ID of 0 counts as absent.
            val bookingId = intent.getLongExtra(ActiveBidController.ACTIVE_BID_BOOKING_ID, 0)
            if (action != null && bookingId != 0L) {
                when (action) {
                    ActiveBidController.NotificationAction.BID -> controller.bidForJob(bookingId)
                    ActiveBidController.NotificationAction.SKIP -> controller.skipBid(bookingId)
                }
            }
        }
    }
}
