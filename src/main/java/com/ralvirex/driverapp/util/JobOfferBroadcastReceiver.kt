/*
 * Handles a broadcast from the job offer notification. It always dismisses that notification
 * first. It then reads the action and booking id extras, and rejects the current offer through
 * JobOfferController.rejectJob(true) only when an offer is still open for that same booking. The
 * action extra is only checked for presence; its value does not change what happens.
 */
package com.ralvirex.driverapp.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.ralvirex.driverapp.controllers.JobController
import com.ralvirex.driverapp.controllers.JobOfferController
import com.ralvirex.driverapp.controllers.NotificationController
import com.ralvirex.driverapp.services.notificasion.JobOfferNotification
import com.ralvirex.driverservice.RalvirexJob
import org.koin.java.KoinJavaComponent

class JobOfferBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val notificationController: NotificationController = KoinJavaComponent.get(NotificationController::class.java)
        // Cancelling before the null check means the notification is dismissed even when no intent
        // arrives.
        notificationController.cancelNotification(NotificationController.Type.JobOffer)

        if (intent != null) {
            // From API 33 the typed getSerializableExtra overload is used; older versions fall
            // back to the deprecated untyped call with a cast.
            val notificationAction = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getSerializableExtra("NOTIFICATION_ACTION", JobOfferNotification.NotificationAction::class.java)
            } else {
                @Suppress("DEPRECATION") intent.getSerializableExtra("NOTIFICATION_ACTION") as JobOfferNotification.NotificationAction?
            }
            // A missing extra yields 0, which the next check treats as "no booking".
            val bookingId = intent.getLongExtra("BOOKING_ID", 0)
            if (notificationAction != null && bookingId != 0L) {
                //      the offer is open    AND  is the same booking id
                if (JobOfferController.isOffering()) {
                    val job: RalvirexJob? = JobController.getJob()
                    // Matching the booking id stops a tap on an older booking's notification from
                    // rejecting a different offer now on screen.
                    if (job != null && job.BookingID == bookingId) {
                        JobOfferController.rejectJob(true)
                    }
                }
            }
        }
    }
}
