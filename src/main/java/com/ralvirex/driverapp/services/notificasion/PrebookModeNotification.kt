/*
 * Builds and posts a notification telling the driver that Prebook mode is on, with the prebook
 * time taken from StatusController's current status. show() takes its channel from type(), so the
 * channel always matches the controller type this service reports. It posts under one fixed id, so
 * a second call replaces the shown notification instead of adding another. Tapping the
 * notification opens MainActivity and removes it.
 */
package com.ralvirex.driverapp.services.notificasion

import android.app.PendingIntent
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.controllers.NotificationController
import com.ralvirex.driverapp.controllers.NotificationService
import com.ralvirex.driverapp.controllers.StatusController
import com.ralvirex.driverapp.util.UtilMethods

/**
 * Shows and dismisses the Prebook mode notification.
 */
class PrebookModeNotification : NotificationService {
    /**
     * Shows the Prebook mode notification with the prebook mode time.
     */
    override fun show() {
        val context = MainApplication.getContext()
        val builder = NotificationCompat.Builder(context, type().channelId).apply {
            setSmallIcon(R.drawable.ic_future_white_24dp)
            setColor(ContextCompat.getColor(context, R.color.ralvirex_color))
            // With auto-cancel, a tap that opens MainActivity also removes the notification.
            setAutoCancel(true)
            // Request code 0 with FLAG_UPDATE_CURRENT reuses any existing matching PendingIntent
            // and updates it. FLAG_IMMUTABLE is required for PendingIntents on recent Android
            // versions.
            setContentIntent(
                PendingIntent.getActivity(
                    context, 0, Intent(context, MainActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
            setContentTitle(context.getString(R.string.prebook_notif_title))
            // The time string gets a leading space before it is placed into the formatted text.
            // The !! throws a NullPointerException if there is no status or no prebook time, so
            // show() should only be called while both exist.
            setContentText(
                context.getString(
                    R.string.prebooking_dialog_sub_text,
                    StringBuilder(" ").append(UtilMethods.secondToHourAndMinReadableString(
                        StatusController.status?.PrebookModeTimeSeconds!!
                    )).toString()
                )
            )
            setPriority(NotificationCompat.PRIORITY_MAX)
        }
        // Because the id is fixed, repeated calls update a single notification in place.
        NotificationManagerCompat.from(context).notify(PREBOOK_JOB_NOTIFICATION_ID, builder.build())
    }

    /**
     * Returns type of the notification.
     */
    override fun type(): NotificationController.Type = NotificationController.Type.PrebookMode

    companion object {
        /**
         * Notification Id for Prebook Mode
         * */
        private const val PREBOOK_JOB_NOTIFICATION_ID = 106
    }
}
