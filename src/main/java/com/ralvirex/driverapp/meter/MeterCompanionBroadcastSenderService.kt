/*
 * Sends explicit broadcasts to the meter companion app's package to tell it to go hired or
 * stopped, force a tariff, set a fixed fare, learn the driver callsign, learn whether this app is
 * running, or react to left and right button presses. The first five senders return early unless
 * the application is ready, companion mode is on and the meter package is installed. After each
 * broadcast, checkState restarts a shared repeating timer that resends the callsign. The companion
 * object holds one lazily built instance and exposes static entry points so Java callers can reach
 * four of the senders.
 */
package com.ralvirex.driverapp.meter

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.os.bundleOf
import com.ralvirex.driverapp.controllers.AnalyticsController
import com.ralvirex.driverapp.controllers.MeterController
import com.ralvirex.driverapp.controllers.StatusController
import com.ralvirex.driverapp.util.DataStore
import com.ralvirex.driverapp.util.Timer
import java.util.TimerTask
import kotlin.jvm.JvmStatic
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class MeterCompanionBroadcastSenderService :
    KoinComponent {
    /**
     * Resolved through Koin the first time it is read, not when the instance is constructed.
     */
    val context: Context by inject()

    /**
     * The currently scheduled callsign resend. It stays null until checkState first passes its
     * guards, and it is replaced under the instance lock each time checkState passes them.
     */
    private var timerTask: TimerTask? = null
    fun sendGoToHired() {
        AnalyticsController.instance.logMethod(MeterCompanionBroadcastSenderService::class.java)
        if (!DataStore.getMainApplication().isApplicationReady()) {
            return
        }
        if (!MeterController.isUsingMeterCompanion()) {
            return
        }
        if (!isMeterAppInstalled()) {
            return
        }
        // The intent carries no extras. setPackage limits delivery to receivers in
        // METER_APP_PACKAGE, and the null permission argument means receivers need no permission.
        val intent = Intent()
        intent.action = GO_TO_HIRED_ACTION
        intent.setPackage(METER_APP_PACKAGE)
        context.sendBroadcast(intent, null)
        checkState()
    }

    fun sendGoToStopped() {
        AnalyticsController.instance.logMethod(MeterCompanionBroadcastSenderService::class.java)
        if (!DataStore.getMainApplication().isApplicationReady()) {
            return
        }
        if (!MeterController.isUsingMeterCompanion()) {
            return
        }
        if (!isMeterAppInstalled()) {
            return
        }
        val intent = Intent()
        intent.action = GO_TO_STOPPED_ACTION
        intent.setPackage(METER_APP_PACKAGE)
        context.sendBroadcast(intent, null)
        checkState()
    }

    fun sendFixedTariff(forceTariff: Byte) {
        AnalyticsController.instance.logMethod(MeterCompanionBroadcastSenderService::class.java)
        if (!DataStore.getMainApplication().isApplicationReady()) {
            return
        }
        if (!MeterController.isUsingMeterCompanion()) {
            return
        }
        if (!isMeterAppInstalled()) {
            return
        }
        val intent = Intent()
        intent.action = FORCE_TARIFF_ACTION
        // The tariff goes in as a Byte extra, so the meter side has to read it as a byte to get
        // the value back.
        intent.putExtras(bundleOf(FORCE_TARIFF_KEY to forceTariff))
        intent.setPackage(METER_APP_PACKAGE)
        context.sendBroadcast(intent, null)
        checkState()
    }

    fun sendFixedFare(fare: Int) {
        AnalyticsController.instance.logMethod(MeterCompanionBroadcastSenderService::class.java)
        if (!DataStore.getMainApplication().isApplicationReady()) {
            return
        }
        if (!MeterController.isUsingMeterCompanion()) {
            return
        }
        if (!isMeterAppInstalled()) {
            return
        }
        val intent = Intent()
        intent.action = FIXED_PRICE_ACTION
        // The fare is stored as an Int extra under FIXED_PRICE_KEY with no conversion, so its
        // units are whatever the caller passed.
        intent.putExtras(bundleOf(FIXED_PRICE_KEY to fare))
        intent.setPackage(METER_APP_PACKAGE)
        context.sendBroadcast(intent, null)
        checkState()
    }

    fun sendDriverCallsign() {
        AnalyticsController.instance.logMethod(MeterCompanionBroadcastSenderService::class.java)
        if (!DataStore.getMainApplication().isApplicationReady()) {
            return
        }
        if (!MeterController.isUsingMeterCompanion()) {
            return
        }
        if (!isMeterAppInstalled()) {
            return
        }
        val intent = Intent()
        intent.action = DRIVER_CALL_SIGN_ACTION
        val status = StatusController.status
        // If StatusController.status is null, the safe call leaves a null value under
        // DRIVER_CALL_SIGN instead of dropping the key.
        intent.putExtras(bundleOf(DRIVER_CALL_SIGN to status?.DriverCallsign))
        intent.setPackage(METER_APP_PACKAGE)
        context.sendBroadcast(intent, null)
        checkState()
    }

    /**
     * Unlike the senders above, this one and the two button senders skip the readiness,
     * companion-mode and install checks, so they always broadcast. checkState still applies those
     * checks before it touches the timer.
     */
    fun sendAppRunning(isAppRunning: Boolean) {
        AnalyticsController.instance.logMethod(MeterCompanionBroadcastSenderService::class.java)
        val intent = Intent()
        intent.action = SEND_APP_RUNNING_ACTION
        intent.setPackage(METER_APP_PACKAGE)
        intent.putExtras(bundleOf(APP_RUNNING_KEY to isAppRunning))
        context.sendBroadcast(intent, null)
        checkState()
    }

    fun sendRightButtonPress() {
        AnalyticsController.instance.logMethod(MeterCompanionBroadcastSenderService::class.java)
        val intent = Intent()
        intent.action = SEND_OEM_RIGHT_BUTTON_ACTION
        intent.setPackage(METER_APP_PACKAGE)
        context.sendBroadcast(intent, null)
        checkState()
    }

    fun sendLeftButtonPress() {
        AnalyticsController.instance.logMethod(MeterCompanionBroadcastSenderService::class.java)
        val intent = Intent()
        intent.action = SEND_OEM_LEFT_BUTTON_ACTION
        intent.setPackage(METER_APP_PACKAGE)
        context.sendBroadcast(intent, null)
        checkState()
    }

    /**
     * Every sender ends here, so each broadcast cancels the pending resend and schedules a new
     * one. That pushes the next callsign resend a full period past the latest send.
     */
    fun checkState() {
        if (!DataStore.getMainApplication().isApplicationReady()) {
            return
        }
        if (!MeterController.isUsingMeterCompanion()) {
            return
        }
        if (!isMeterAppInstalled()) {
            return
        }
        // The lock keeps the cancel and the replace as one step when several threads call in at
        // once, so two live tasks cannot both survive.
        synchronized(this) {
            if (timerTask != null) {
                timerTask!!.cancel()
            }
            // Resend the driver call sign periodically while the meter companion is in use
            timerTask = Timer.schedule(METER_APP_ALIVE_CHECK_PERIOD, METER_APP_ALIVE_CHECK_PERIOD) {
                sendDriverCallsign()
            }
        }
    }

    /**
     * Any exception from the lookup, such as the package-not-found exception, counts as not
     * installed.
     */
    fun isMeterAppInstalled(): Boolean {
        try {
            context.packageManager.getPackageInfoCompat(
                METER_APP_PACKAGE,
                PackageManager.GET_META_DATA
            )
            return true
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * On API 33 and above this uses the PackageInfoFlags overload, with GET_META_DATA widened to a
     * Long. Below API 33 it falls back to the deprecated Int-flag overload.
     */
    private fun PackageManager.getPackageInfoCompat(packageName: String, flags: Int = 0): PackageInfo =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
        else
            @Suppress("DEPRECATION") getPackageInfo(packageName, flags)

    companion object {
        const val METER_APP_PACKAGE = "com.ralvirex.meterapp"
        // 30000 ms, so while the guards keep passing the callsign is resent every 30 seconds after
        // the last send.
        private const val METER_APP_ALIVE_CHECK_PERIOD = 30000L
        private const val CHECK_METER_APP_RUNNING_TIMER_DELAY = 5000L
        private const val SEND_APP_RUNNING_ACTION = "com.ralvirex.meterapp.CHECK_APP_RUNNING"
        private const val APP_RUNNING_KEY = "AppRunning"
        private const val DRIVER_CALL_SIGN_ACTION =
            "com.ralvirex.meterapp.METER_DRIVER_CALL_SIGN_ACTION"
        private const val GO_TO_HIRED_ACTION = "com.ralvirex.meterapp.GO_TO_HIRED_ACTION"
        private const val GO_TO_STOPPED_ACTION = "com.ralvirex.meterapp.GO_TO_STOPPED_ACTION"
        private const val FORCE_TARIFF_ACTION = "com.ralvirex.meterapp.METER_FORCE_TARIFF_ACTION"
        private const val FORCE_TARIFF_KEY = "ForceTariff"
        private const val FIXED_PRICE_ACTION = "com.ralvirex.meterapp.METER_FIXED_PRICE_ACTION"
        private const val FIXED_PRICE_KEY = "FixedPrice"
        private const val DRIVER_CALL_SIGN = "DriverCallSign"
        private const val SEND_OEM_RIGHT_BUTTON_ACTION =
            "com.ralvirex.meterapp.SEND_OEM_RIGHT_BUTTON_ACTION"
        private const val SEND_OEM_LEFT_BUTTON_ACTION =
            "com.ralvirex.meterapp.SEND_OEM_LEFT_BUTTON_ACTION"

        @JvmStatic
        val instance by lazy {
            MeterCompanionBroadcastSenderService()
        }

        @JvmStatic
        fun onStaticSendGoToHired() {
            instance.sendGoToHired()
        }

        @JvmStatic
        fun onStaticSendGoToStopped() {
            instance.sendGoToStopped()
        }

        @JvmStatic
        fun onStaticSendFixedTariff(forcedTariff: Byte) {
            instance.sendFixedTariff(forcedTariff)
        }

        @JvmStatic
        fun onStaticSendFixedFare(fare: Int) {
            instance.sendFixedFare(fare)
        }
    }
}
