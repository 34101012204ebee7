/*
 * Places phone calls for the app and reacts to call-state changes to refocus the app and switch
 * the speaker. dial records whether the app should come back to the front, and the next off-hook
 * callback consumes that flag after a short scheduled delay, also enabling the speaker when the
 * speaker setting applies. The idle callback switches the speaker off and restores normal audio
 * mode. Errors in both paths are reported to Crashlytics rather than thrown.
 */
package com.ralvirex.driverapp.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
import com.ralvirex.driverapp.controllers.StatusController
import com.google.firebase.crashlytics.FirebaseCrashlytics

class TelephonyHelper(private val mainApplication: MainApplication) : PhoneStateListener() {

    private val audioManager =
        mainApplication.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var bringToFront = false

    init {
        // Only below Android S does construction register this object for call-state callbacks,
        // using the deprecated listen API.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            val telephonyManager = mainApplication.getSystemService(
                    Context.TELEPHONY_SERVICE
            ) as TelephonyManager
            telephonyManager.listen(this, LISTEN_CALL_STATE)
        }
    }

    fun dial(aPhoneNumber: String) {
        dial(aPhoneNumber, false)
    }

    fun dial(aPhoneNumber: String, bringToFront: Boolean) {
        // Without CALL_PHONE the current activity is asked to request it and given the number; the
        // call is not placed now.
        if (ContextCompat.checkSelfPermission(mainApplication.applicationContext, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            MainApplication.getCurrentActivity()?.requestPhonePermission(aPhoneNumber)
            return
        }

        if (aPhoneNumber.isEmpty()) {
            return
        }

        try {
            // Set before starting the activity so the off-hook callback sees it; cleared again if
            // no activity can handle the call.
            this.bringToFront = bringToFront
            val intent = Intent(Intent.ACTION_CALL, Uri.fromParts("tel", aPhoneNumber, null))
            // Needed because the call is started from mainApplication, not from an Activity
            // context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            mainApplication.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            FirebaseCrashlytics.getInstance().recordException(e)
            this.bringToFront = false
        }
    }

    // When a call goes off hook, brings the app back to the foreground if requested
    // and turns the speaker phone on when the settings ask for it
    @Deprecated("Deprecated in Java")
    override fun onCallStateChanged(state: Int, incomingNumber: String) {
        super.onCallStateChanged(state, incomingNumber)

        try {
            val speakerPhone = SettingsController.speakerPhone

            // && binds tighter than ||. The first speaker setting value always enables the
            // speaker; the second does so only while StatusController.isWorking is true.
            val specificSpeakerPhone = (
                    speakerPhone == mainApplication.getString(R.string.speaker_phone_pref_1_value)
                    ||
                    speakerPhone == mainApplication.getString(R.string.speaker_phone_pref_2_value) && StatusController.isWorking
                    )

            // With neither speaker nor refocus work needed the state is ignored, which also skips
            // the idle handling below.
            if (!specificSpeakerPhone && !bringToFront) {
                return
            }

            when (state) {
                TelephonyManager.CALL_STATE_OFFHOOK -> {
                    // The flag is read and cleared inside the delayed task, so only the first
                    // off-hook after dial brings the app forward.
                    Timer.schedule(500) {
                        if (bringToFront) {
                            bringToFront = false
                            Connection.bringAppToFront()
                        }
                        if (specificSpeakerPhone) {
                            audioManager.mode = AudioManager.MODE_IN_CALL
                            audioManager.isSpeakerphoneOn = true
                        }
                    }
                }

                TelephonyManager.CALL_STATE_IDLE ->
                    if (specificSpeakerPhone) {
                        // Runs on every idle event while the setting applies, even when no call
                        // was placed through dial.
                        audioManager.mode = AudioManager.MODE_IN_CALL
                        audioManager.isSpeakerphoneOn = false
                        audioManager.mode = AudioManager.MODE_NORMAL
                    }
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

}
