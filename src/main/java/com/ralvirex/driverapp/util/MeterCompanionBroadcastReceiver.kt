/*
 * Handles broadcasts from the meter app and passes their data into the driver app. Every intent is
 * logged, then nothing more happens unless MeterCompanionBroadcastSenderService.instance reports
 * the meter app as installed, in which case its checkState runs first. A running-check request is
 * always answered with whether the application is ready and the driver is working. Meter-state and
 * finish-job intents are acted on only when the app is ready, working and set to use the meter
 * companion. Meter state reaches Connection only when the hired/stopped pair differs from the last
 * pair this instance forwarded, and finished-job totals go to Connection.setMeterCompanionFare.
 */
package com.ralvirex.driverapp.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.ralvirex.driverapp.businesslogic.locale.LocaleConfig

import com.ralvirex.driverapp.controllers.AnalyticsController
import com.ralvirex.driverapp.controllers.MeterController
import com.ralvirex.driverapp.controllers.StatusController
import com.ralvirex.driverapp.meter.MeterCompanionBroadcastSenderService

public class MeterCompanionBroadcastReceiver : BroadcastReceiver() {

    /**
     * Last forwarded hired and stopped values, kept per receiver instance. They start null, so the
     * first ready meter state always counts as a change.
     */
    private var hired: Boolean? = null
    private var stopped: Boolean? = null

    override fun onReceive(
        context: Context?,
        intent: Intent?,
    ) {
        AnalyticsController.instance.logMethod(
            this::class.java,
            intent?.action,
        )

        intent?.action?.let { action ->
            val applicationReady = DataStore.getMainApplication()?.isApplicationReady() == true
            // Ready alone is not enough: the driver must also be working, both for the
            // running-check reply and for handling meter data.
            val appReadyAndWorking = applicationReady && StatusController.isWorking

            // Returns before the running-check is answered, so the meter app gets no reply when
            // this check fails.
            if (!MeterCompanionBroadcastSenderService.instance.isMeterAppInstalled()) return

            // Runs for every action that gets past the install check, before dispatch, including
            // actions that are later ignored.
            MeterCompanionBroadcastSenderService.instance.checkState()

            when (action) {
                // Answered even when the app is not ready; the reply then carries false rather
                // than being skipped.
                CHECK_APP_RUNNING_ACTION -> onCheckAppRunningAction(appReadyAndWorking)
                else -> {
                    if (!appReadyAndWorking) return
                    if (!MeterController.isUsingMeterCompanion()) return

                    // Any other action string falls through here and is dropped without effect.
                    when (action) {
                        METER_STATE_ACTION -> onMeterStateAction(
                            bundle = intent.extras,
                        )

                        FINISH_JOB_ACTION -> onFinishJobAction(
                            bundle = intent.extras,
                        )
                    }
                }
            }
        }
    }

    private fun onCheckAppRunningAction(isApplicationReady: Boolean) {
        AnalyticsController.instance.logMethod(this::class.java)

        MeterCompanionBroadcastSenderService.instance.sendAppRunning(
            isAppRunning = isApplicationReady
        )
    }

    private fun onFinishJobAction(bundle: Bundle?) {
        AnalyticsController.instance.logMethod(this::class.java)

        bundle?.let {
            // Missing keys read as 0, so a bundle without fare data forwards zeros rather than
            // failing.
            val fare = bundle.getInt(FARE_KEY)
            val extras = bundle.getInt(EXTRAS_KEY)
            val gratuity = bundle.getInt(GRATUITY_KEY)
            val waitingTimeMinutes = bundle.getInt(WAITING_TIME_MINUTES_KEY)
            // Example: a raw value of 12345 becomes 1234.5, is converted to the locale's unit by
            // distanceFromMetres, then truncated by toInt.
            val distance =
                bundle.getLong(DISTANCE_KEY) / 10.0  // to metres

            AnalyticsController.instance.logMethod(this::class.java, fare, extras, gratuity, waitingTimeMinutes, distance)
            Connection.setMeterCompanionFare(
                fare, extras, gratuity, waitingTimeMinutes,
                UtilMethods.distanceFromMetres(distance, LocaleConfig.useMiles).toInt()
            )
        }
    }

    private fun onMeterStateAction(bundle: Bundle?) {
        AnalyticsController.instance.logMethod(this::class.java)

        // A missing or false MeterReady flag drops the whole bundle, so a not-ready meter never
        // changes the stored state.
        bundle?.takeIf { it.getBoolean(METER_READY) }?.let {
            val hired = it.getBoolean(HIRED_KEY)
            val stopped = it.getBoolean(STOPPED_KEY)

            AnalyticsController.instance.logMethod(this::class.java, hired, stopped)

            // Example: with hired=true, stopped=false stored, a repeat of the same pair is
            // ignored; hired=true, stopped=true updates both fields and notifies Connection once.
            if (this.hired != hired || this.stopped != stopped) {
                this.hired = hired
                this.stopped = stopped

                Connection.setMeterCompanionState(hired, stopped)
            }
        }
    }

    /**
     * Extra keys and action strings must match what the meter app sends exactly, or the lookups
     * read defaults.
     */
    companion object {
        private const val DISTANCE_KEY = "Distance"
        private const val EXTRAS_KEY = "Extras"
        private const val FARE_KEY = "Fare"
        private const val GRATUITY_KEY = "Gratuity"
        private const val HIRED_KEY = "Hired"
        private const val STOPPED_KEY = "Stopped"
        private const val METER_READY = "MeterReady"
        private const val WAITING_TIME_MINUTES_KEY = "WaitingTimeMinutes"
        private const val METER_STATE_ACTION = "com.ralvirex.meterapp.METER_STATE_ACTION"
        private const val FINISH_JOB_ACTION = "com.ralvirex.meterapp.FINISH_JOB_ACTION"
        private const val CHECK_APP_RUNNING_ACTION = "com.ralvirex.meterapp.CHECK_APP_RUNNING"
    }
}
