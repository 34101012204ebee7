/*
 * Sends commands to the meter app as broadcasts restricted to its package and keeps a periodic
 * callsign broadcast going. Every command sender except sendAppRunning first requires a ready
 * application, meter-companion mode and an installed meter app, and returns silently otherwise.
 * After sending, each one calls checkState, which, under the same three checks, cancels the
 * current timer task and schedules a new one that resends the driver callsign every 30 seconds.
 * Because sendDriverCallsign itself calls checkState, each tick replaces the running task with a
 * fresh one, so only one repeating task is kept. The Context comes from Koin.
 */
package com.ralvirex.driverapp.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.os.bundleOf

import com.ralvirex.driverapp.controllers.AnalyticsController
import com.ralvirex.driverapp.controllers.MeterController
import com.ralvirex.driverapp.controllers.StatusController

import java.util.TimerTask

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

public object MeterCompanionBroadcastSender : KoinComponent {
    /**
     * Used both to target every broadcast and as the package whose presence isMeterAppInstalled
     * checks.
     */
    const val METER_APP_PACKAGE = "com.ralvirex.meterapp"
    private const val APP_RUNNING_KEY = "AppRunning"
    private const val FORCE_TARIFF_KEY = "ForceTariff"
    private const val FIXED_PRICE_KEY = "FixedPrice"
    private const val DRIVER_CALL_SIGN = "DriverCallSign"
    private const val CHECK_METER_APP_RUNNING_TIMER_DELAY = 5_000L
    private const val GET_STATE_ACTION = "com.ralvirex.meterapp.METER_GET_STATE_ACTION"
    private const val GO_TO_HIRED_ACTION = "com.ralvirex.meterapp.GO_TO_HIRED_ACTION"
    private const val GO_TO_STOPPED_ACTION = "com.ralvirex.meterapp.GO_TO_STOPPED_ACTION"
    private const val FORCE_TARIFF_ACTION = "com.ralvirex.meterapp.METER_FORCE_TARIFF_ACTION"
    private const val FIXED_PRICE_ACTION = "com.ralvirex.meterapp.METER_FIXED_PRICE_ACTION"
    private const val DRIVER_CALL_SIGN_ACTION = "com.ralvirex.meterapp.METER_DRIVER_CALL_SIGN_ACTION"
    /**
     * Same action string the receiver handles as CHECK_APP_RUNNING_ACTION; here it carries the
     * reply to the meter app.
     */
    private const val SEND_APP_RUNNING_ACTION = "com.ralvirex.meterapp.CHECK_APP_RUNNING"
    private const val METER_APP_ALIVE_CHECK_PERIOD = 30_000L

    /**
     * Koin's inject is lazy, so Koin must be started before any method here first touches context.
     */
    val context: Context by inject()

    /**
     * Holds the single scheduled callsign task so checkState can cancel it before scheduling
     * another.
     */
    private var timerTask: TimerTask? = null

    /**
     * The tariff travels as a byte extra, so the receiving side must read it as a byte.
     */
    public fun sendFixedTariff(forceTariff: Byte) {
        AnalyticsController.instance.logMethod(this::class.java)

        if (!DataStore.getMainApplication().isApplicationReady()) return
        if (!MeterController.isUsingMeterCompanion()) return
        if (!isMeterAppInstalled()) return

        // setPackage limits delivery to the meter app, and the null permission means receivers
        // need no permission to get it.
        context.sendBroadcast(
            Intent().apply {
                action = FORCE_TARIFF_ACTION
                putExtras(
                    bundleOf(FORCE_TARIFF_KEY to forceTariff)
                )
                setPackage(METER_APP_PACKAGE)
            },
            null
        )

        checkState()
    }

    public fun sendFixedFare(fare: Int) {
        AnalyticsController.instance.logMethod(this::class.java)

        if (!DataStore.getMainApplication().isApplicationReady()) return
        if (!MeterController.isUsingMeterCompanion()) return
        if (!isMeterAppInstalled()) return

        context.sendBroadcast(
            Intent().apply {
                action = FIXED_PRICE_ACTION
                putExtras(
                    bundleOf(FIXED_PRICE_KEY to fare)
                )
                setPackage(METER_APP_PACKAGE)
            },
            null
        )

        checkState()
    }

    public fun sendDriverCallsign() {
        AnalyticsController.instance.logMethod(this::class.java)

        if (!DataStore.getMainApplication().isApplicationReady()) return
        if (!MeterController.isUsingMeterCompanion()) return
        if (!isMeterAppInstalled()) return

        context.sendBroadcast(
            Intent().apply {
                action = DRIVER_CALL_SIGN_ACTION
                putExtras(
                    bundleOf(DRIVER_CALL_SIGN to StatusController.status?.DriverCallsign)
                )
                setPackage(METER_APP_PACKAGE)
            },
            null
        )

        checkState()
    }

    public fun sendGoToHired() {
        AnalyticsController.instance.logMethod(this::class.java)

        if (!DataStore.getMainApplication().isApplicationReady()) return
        if (!MeterController.isUsingMeterCompanion()) return
        if (!isMeterAppInstalled()) return

        context.sendBroadcast(
            Intent().apply {
                action = GO_TO_HIRED_ACTION
                setPackage(METER_APP_PACKAGE)
            },
            null
        )

        checkState()
    }

    public fun sendGoToStopped() {
        AnalyticsController.instance.logMethod(this::class.java)

        if (!DataStore.getMainApplication().isApplicationReady()) return
        if (!MeterController.isUsingMeterCompanion()) return
        if (!isMeterAppInstalled()) return

        context.sendBroadcast(
            Intent().apply {
                action = GO_TO_STOPPED_ACTION
                setPackage(METER_APP_PACKAGE)
            },
            null
        )

        checkState()
    }

    /**
     * Has no readiness checks, so the meter app gets a reply even when the driver app is not
     * ready; the trailing checkState still applies its own checks.
     */
    public fun sendAppRunning(isAppRunning: Boolean) {
        AnalyticsController.instance.logMethod(this::class.java)

        context.sendBroadcast(
            Intent().apply {
                action = SEND_APP_RUNNING_ACTION
                setPackage(METER_APP_PACKAGE)
                putExtras(
                    bundleOf(APP_RUNNING_KEY to isAppRunning)
                )
            },
            null
        )

        checkState()
    }

    public fun checkState() {
        if (!DataStore.getMainApplication().isApplicationReady()) return
        if (!MeterController.isUsingMeterCompanion()) return
        if (!isMeterAppInstalled()) return

        // Cancelling first keeps two repeating tasks from sending callsigns at the same time.
        timerTask?.cancel()
        // The first callsign is sent after 30 seconds, then every 30 seconds, until the next
        // checkState call replaces the task.
        timerTask = Timer.schedule(
            delay = METER_APP_ALIVE_CHECK_PERIOD,
            period = METER_APP_ALIVE_CHECK_PERIOD,
        ) {
            sendDriverCallsign()
        }
    }

    /**
     * Any exception, including a not-found package, counts as not installed.
     */
    public fun isMeterAppInstalled(): Boolean {
        return try {
            context.packageManager.getPackageInfoCompat(
                packageName = METER_APP_PACKAGE,
                PackageManager.GET_META_DATA
            )
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * From API 33 the PackageInfoFlags overload is used, and earlier versions use the int
     * overload; both get the same flag value.
     */
    private fun PackageManager.getPackageInfoCompat(packageName: String, flags: Int = 0): PackageInfo =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
        } else {
            @Suppress("DEPRECATION")
            getPackageInfo(packageName, flags)
        }

}
