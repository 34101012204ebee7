/*
 * Creates a silent, high-importance notification channel from string resource ids. It does so only
 * on Android 8.0 or later, and only when no channel with that id exists yet.
 */
package com.ralvirex.driverapp.services.notificasion

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.controllers.NotificationChannelCreator

class NotificationChannelService : NotificationChannelCreator {

    override fun createChannel(channelId: String, name: Int, description: Int) {
        // Notification channels exist only from API 26, so older devices skip this entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // isChannelMissing returns true when the id is absent, so an existing channel is left
        // untouched.
        if (!isChannelMissing(channelId)) return
        val context = MainApplication.getContext()
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelName = context.getString(name)
        val channelDescription = context.getString(description)
        val newChannel = NotificationChannel(
            channelId,
            channelName,
            NotificationManager.IMPORTANCE_HIGH
        )
        newChannel.description = channelDescription
        // Clears the sound, which IMPORTANCE_HIGH would otherwise play.
        newChannel.setSound(null, null)
        // Because an existing id returns early, later changes to name, description or sound here
        // don't reach channels already on the device.
        notificationManager.createNotificationChannel(newChannel)
    }

    // True when no channel with this id exists yet
    @RequiresApi(api = Build.VERSION_CODES.O)
    private fun isChannelMissing(channelId: String?): Boolean {
        val mNotificationManager =
            MainApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Scans every registered channel and returns false as soon as one matches the id.
        return mNotificationManager.notificationChannels.firstOrNull { channel ->
            channel.id == channelId
        } == null
    }
}
