/*
 * Tracks whether a headset is plugged in and tells every attached listener on each change. The
 * singleton is itself the broadcast receiver: register binds it to an activity for the
 * headset-plug broadcast, and unregister releases it. onReceive reads the intent's state extra,
 * updates isInserted, then calls each listener in the order they were attached. The listener list
 * is shared by all callers and holds each listener at most once.
 */
package com.ralvirex.driverapp.controllers

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import kotlin.jvm.JvmStatic

/**
 * Fire events when audiojack is inserted/removed
 */
object AudioJackController :
    BroadcastReceiver() {

    /**
     * The listeners to notify audio jack changes
     */
    private val audioJackObservers =
        mutableListOf<AudioJackListener>()

    @JvmStatic
    var isInserted: Boolean = false
        private set

    @JvmStatic
    fun attach(
        observer: AudioJackListener
    ) {
        // Duplicates are skipped so one listener is notified only once per broadcast.
        if (audioJackObservers.contains(observer)) return

        audioJackObservers.add(observer)
    }

    @JvmStatic
    fun detach(
        observer: AudioJackListener
    ) {
        audioJackObservers.remove(observer)
    }

    override fun onReceive(
        context: Context,
        intent: Intent
    ) {
        val action = intent.action
        if (action == "android.intent.action.HEADSET_PLUG") {
            // A missing extra yields -1, so only an explicit 1 counts as inserted and any other
            // value reads as removed.
            val state = intent.getIntExtra("state", -1)
            isInserted = state == 1

            for (observer in audioJackObservers) {
                observer.onAudioJackStateChanged(isInserted)
            }
        }
    }

    @JvmStatic
    fun register(
        activity: Activity
    ) {
        val intentFilter = IntentFilter("android.intent.action.HEADSET_PLUG")
        activity.registerReceiver(
            this,
            intentFilter
        )
    }

    @JvmStatic
    fun unregister(activity: Activity) {
        // unregisterReceiver throws IllegalArgumentException when this receiver is not registered,
        // and swallowing it lets unregister be called repeatedly or before register.
        try {
            activity.unregisterReceiver(
                this
            )
        } catch (exc: Exception) {
        }
    }


    interface AudioJackListener {

        /**
         * Fired when the state has changed for the audio jack
         */
        fun onAudioJackStateChanged(
            isInserted: Boolean
        )

    }

}
