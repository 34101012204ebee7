/*
 * Builds the job offer notification from the job in JobController. Its text is the pickup time
 * and, when allowed before acceptance, the pickup address. Accept opens MainActivity on a chosen
 * screen. Reject, shown only for some dispatch types or settings, broadcasts the booking id to
 * JobOfferBroadcastReceiver. show and cancel share JOB_OFFER_NOTIFICATION_ID, so a new offer
 * replaces the old one.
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
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.controllers.JobController
import com.ralvirex.driverapp.controllers.NotificationController
import com.ralvirex.driverapp.controllers.NotificationService
import com.ralvirex.driverapp.util.BugseeLog
import com.ralvirex.driverapp.util.JobOfferBroadcastReceiver
import com.ralvirex.driverservice.RalvirexJob
import java.text.DateFormat

class JobOfferNotification : NotificationService {

    override fun show() {
        BugseeLog.log()
        val job = JobController.getJob()
        val context: Context = MainApplication.getContext()

        // Gives the pickup time in the locale's short time style, or an empty string when there is
        // no job.
        val arrivalString = job?.let {
            DateFormat
                .getTimeInstance(DateFormat.SHORT)
                .format(job.PickupDateTime.time)
        } ?: ""
        // Only a pickup stage flagged to show its address before acceptance counts, and the first
        // such stage wins.
        val pickupAddress = job?.Stages?.firstOrNull { stage ->
            stage.Type == RalvirexJob.StageType.PICKUP && stage.ShowAddressBeforeAccept
        }
        // Blank parts are dropped before joining, so "9:30 AM" with "1 High St" gives "9:30 AM 1
        // High St". A missing address gives just "9:30 AM", and no job gives empty text.
        val stages = listOf(arrivalString, pickupAddress?.Address)
            .filter { value -> !value.isNullOrBlank() }
            .joinToString(" ")

        val contentPendingIntent = PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val reject = Intent(context, JobOfferBroadcastReceiver::class.java).apply {
            putExtra(BOOKING_ID, job?.BookingID)
            putExtra(NOTIFICATION_ACTION, NotificationAction.REJECT)
        }

        // Accept goes to MainActivity with TO_FRAGMENT 111 rather than to a broadcast receiver as
        // Reject does.
        val accept = Intent(context, MainActivity::class.java).apply {
            putExtra("TO_FRAGMENT", NOTIFICATION_ID_ACTION_ACCEPT)
        }
        val acceptAction = PendingIntent.getActivity(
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
        builder.setContentIntent(contentPendingIntent)
        builder.setContentTitle(context.getString(R.string.job_offer_notif_title))
        builder.setContentText(stages)
        builder.setPriority(NotificationCompat.PRIORITY_MAX)
        builder.setOngoing(true)
        builder.setSmallIcon(R.drawable.ic_future_white_24dp)
        builder.setColor(ContextCompat.getColor(context, R.color.ralvirex_color))
        builder.setPriority(NotificationCompat.PRIORITY_MAX)
        builder.setAutoCancel(true)
        builder.addAction(NotificationCompat.Action(null, context.getString(R.string.accept),
                                                    acceptAction))

        // Reject appears when DispatchType is 1 or the driver settings allow manual rejection;
        // otherwise Accept is the only button.
        if (job?.DispatchType == 1.toByte() ||
                ApiConfiguration.getDriverSettings().allowManualRejectBooking()) {
            builder.addAction(NotificationCompat.Action(null, context.getString(R.string.reject),
                                                        rejectAction))
        }
        // FobNotification shares id 108, so either notification replaces the other and cancel
        // removes whichever is showing.
        NotificationManagerCompat.from(context).notify(JOB_OFFER_NOTIFICATION_ID, builder.build())
    }

    override fun type(): NotificationController.Type =
        NotificationController.Type.JobOffer

    override fun cancel() {
        NotificationManagerCompat.from(MainApplication.getContext()).cancel(JOB_OFFER_NOTIFICATION_ID)
    }

    enum class NotificationAction {
        ACCEPT, REJECT
    }

    companion object {
        const val NOTIFICATION_ACTION: String = "NOTIFICATION_ACTION"
        /**
         * This code is public, unlike the reject code, so other code can compare a received
         * TO_FRAGMENT value against it.
         */
        const val NOTIFICATION_ID_ACTION_ACCEPT = 111
        private const val NOTIFICATION_ID_ACTION_REJECT = 112
        private const val JOB_OFFER_NOTIFICATION_ID = 108
        const val BOOKING_ID: String = "BOOKING_ID"
    }
}
