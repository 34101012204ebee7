/*
 * Shows an ongoing, maximum-priority offer notification for the booking held in
 * UserEnquiryController, with Accept and Reject buttons that send broadcasts to
 * FobOfferBroadcastReceiver. Each button's intent carries the booking id under BOOKING_ID and a
 * NotificationAction under NOTIFICATION_ACTION, so the receiver can tell which was pressed.
 * Tapping the body opens MainActivity instead.
 */
package com.ralvirex.driverapp.services.notificasion

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.controllers.NotificationController
import com.ralvirex.driverapp.controllers.NotificationService
import com.ralvirex.driverapp.controllers.UserEnquiryController
import com.ralvirex.driverapp.util.BugseeLog
import com.ralvirex.driverapp.util.FobOfferBroadcastReceiver

class FobNotification : NotificationService {

    /**
     * Defers to the NotificationService default; this class does not cancel
     * JOB_OFFER_NOTIFICATION_ID itself.
     */
    override fun cancel() {
        super.cancel()
    }

    override fun show() {
        BugseeLog.log()
        // With no booking id, nothing is built or shown.
        UserEnquiryController.bookingId?.let { bookingId ->
            val context: Context = MainApplication.getContext()
            val contentPendingIntent = PendingIntent.getActivity(
                context, 0, Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val reject = Intent(context, FobOfferBroadcastReceiver::class.java).apply {
                putExtra(BOOKING_ID, bookingId)
                putExtra(NOTIFICATION_ACTION, NotificationAction.REJECT)
            }
            val accept = Intent(context, FobOfferBroadcastReceiver::class.java).apply {
                putExtra(BOOKING_ID, bookingId)
                putExtra(NOTIFICATION_ACTION, NotificationAction.ACCEPT)
            }
            // Separate request codes 115 and 114 keep the two broadcasts apart. Intents that
            // differ only in extras count as equal, so with one shared code FLAG_UPDATE_CURRENT
            // would give both buttons the last extras.
            val acceptAction = PendingIntent.getBroadcast(
                context, NOTIFICATION_ID_ACTION_ACCEPT,
                accept,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val rejectAction = PendingIntent.getBroadcast(
                context, NOTIFICATION_ID_ACTION_REJECT,
                reject,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            val builder = NotificationCompat.Builder(context, type().channelId)
            builder.setSmallIcon(R.drawable.ic_job_offer)
            builder.setColor(ContextCompat.getColor(context, R.color.ralvirex_color))
            builder.setAutoCancel(true)
            builder.setContentIntent(contentPendingIntent)
            builder.setContentTitle(context.getString(R.string.job_offer_notif_title))
            builder.setContentText(context.getString(R.string.job_offer_notif_sub_text))
            builder.setPriority(NotificationCompat.PRIORITY_MAX)
            // Ongoing keeps the driver from swiping the offer away, while auto-cancel still
            // removes it when the body is tapped.
            builder.setOngoing(true)
            builder.addAction(NotificationCompat.Action(null, context.getString(R.string.accept), acceptAction))
            builder.addAction(NotificationCompat.Action(null, context.getString(R.string.reject), rejectAction))
            // JobOfferNotification also uses id 108, so a fob offer replaces a job offer
            // notification and the reverse.
            NotificationManagerCompat.from(context).notify(JOB_OFFER_NOTIFICATION_ID, builder.build())
        }
    }

    override fun type(): NotificationController.Type =
        NotificationController.Type.FobOffer

    /**
     * The values are put into the intents as Serializable extras.
     */
    enum class NotificationAction {
        ACCEPT, REJECT
    }

    companion object {
        const val NOTIFICATION_ACTION: String = "NOTIFICATION_ACTION"
        /**
         * This key differs from JobOfferNotification's "BOOKING_ID", though both classes use the
         * same NOTIFICATION_ACTION key.
         */
        const val BOOKING_ID: String = "FOB_BOOKING_ID"
        private const val NOTIFICATION_ID_ACTION_ACCEPT = 115
        private const val NOTIFICATION_ID_ACTION_REJECT = 114
        private const val JOB_OFFER_NOTIFICATION_ID = 108
    }
}
