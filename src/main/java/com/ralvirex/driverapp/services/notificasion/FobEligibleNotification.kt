/*
 * Posts a high-priority notification about fob eligibility that opens MainActivity when tapped and
 * clears itself. show builds it on the channel of type(), and cancel removes it. Both use
 * NOTIFICATION_ID, so showing it again replaces the earlier one.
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
import com.ralvirex.driverapp.util.BugseeLog

class FobEligibleNotification : NotificationService {

    override fun show() {
        BugseeLog.log()
        val context = MainApplication.getContext()
        val builder = NotificationCompat.Builder(context, type().channelId)
        builder.setSmallIcon(R.drawable.ic_notification)
        builder.setColor(ContextCompat.getColor(context, R.color.ralvirex_color))
        builder.setAutoCancel(true)
        builder.setContentText(context.getString(R.string.fob_eligible_push_description))
        builder.setSubText(context.getString(R.string.fob_eligible_push_title))
        builder.setPriority(NotificationCompat.PRIORITY_HIGH)
        val intent = Intent(context, MainActivity::class.java).apply {
            // MainActivity receives 303 as the TO_FRAGMENT extra, the same number used as
            // notification id and request code.
            putExtra("TO_FRAGMENT", NOTIFICATION_ID)
        }
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching pending intent with request code
        // 303, and FLAG_IMMUTABLE is required for pending intents on Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(
            context, NOTIFICATION_ID, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        builder.setContentIntent(pendingIntent)
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build())
    }

    override fun cancel() {
        NotificationManagerCompat.from(MainApplication.getContext()).cancel(NOTIFICATION_ID)
    }

    override fun type(): NotificationController.Type =
        NotificationController.Type.FobEligible

    companion object {
        const val NOTIFICATION_ID = 303
    }
}
