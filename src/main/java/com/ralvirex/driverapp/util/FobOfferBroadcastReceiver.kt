package com.ralvirex.driverapp.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.ralvirex.driverapp.controllers.NotificationController
import com.ralvirex.driverapp.controllers.UserEnquiryController
import com.ralvirex.driverapp.services.notificasion.FobNotification
import org.koin.java.KoinJavaComponent

/**
 * Handles the accept and reject buttons of the follow-on booking offer notification.
 */
class FobOfferBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val notificationController: NotificationController = KoinJavaComponent.get(NotificationController::class.java)
        notificationController.cancelNotification(NotificationController.Type.FobOffer)

        if (intent != null) {
            val action = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getSerializableExtra(FobNotification.NOTIFICATION_ACTION, FobNotification.NotificationAction::class.java)
            } else {
                @Suppress("DEPRECATION") intent.getSerializableExtra(FobNotification.NOTIFICATION_ACTION) as FobNotification.NotificationAction?
            }
            // 0 is the default for a missing extra, so a booking ID of 0 counts as absent.
            val bookingId = intent.getLongExtra(FobNotification.BOOKING_ID, 0)
            // Only the enquiry still open for this booking is answered.
            if (action != null && bookingId != 0L && UserEnquiryController.isOffering() &&
                UserEnquiryController.bookingId == bookingId
            ) {
                when (action) {
                    FobNotification.NotificationAction.ACCEPT -> UserEnquiryController.acceptUserEnquiry()
                    FobNotification.NotificationAction.REJECT -> UserEnquiryController.rejectUserEnquiry(true)
                }
            }
        }
    }
}
