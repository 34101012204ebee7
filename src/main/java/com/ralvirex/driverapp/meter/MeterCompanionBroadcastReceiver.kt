/*
 * Receives broadcasts from the meter companion app and forwards its state and finished-job fares
 * to Connection. Each broadcast is logged, then ignored unless the meter app is installed. The
 * sender service's checkState runs for every action that gets past that check. A running-app check
 * is always answered, even when this app is not ready. Meter-state and finish-job messages are
 * handled only when the application is ready, working, and set to use the meter companion.
 */
package com.ralvirex.driverapp.meter

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.businesslogic.locale.LocaleConfig
import com.ralvirex.driverapp.controllers.AnalyticsController
import com.ralvirex.driverapp.controllers.MeterController
import com.ralvirex.driverapp.controllers.StatusController
import com.ralvirex.driverapp.util.Connection
import com.ralvirex.driverapp.util.DataStore
import com.ralvirex.driverapp.util.UtilMethods
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class MeterCompanionBroadcastReceiver : BroadcastReceiver(), KoinComponent {

  /**
   * These hold the last state forwarded to Connection. They start as null, so the first ready
   * state always differs and is forwarded.
   */
  private var hired: Boolean? = null
  private var stopped: Boolean? = null
  private val meterCompanionBroadcastSenderService by inject<MeterCompanionBroadcastSenderService>()

  override fun onReceive(context: Context?, intent: Intent?) {
    AnalyticsController.getInstance().logMethod(MeterCompanionBroadcastReceiver::class.java, intent?.action)

    val action = intent?.action ?: return
    // Ready needs both the main application's readiness and StatusController.isWorking(). A null
    // main application counts as not ready.
    val isApplicationReady =
        DataStore.getMainApplication()?.isApplicationReady() == true && StatusController.isWorking()

    if (!meterCompanionBroadcastSenderService.isMeterAppInstalled()) {
      return
    }

    // This runs before dispatch, so actions dropped later still trigger checkState.
    meterCompanionBroadcastSenderService.checkState()

    // This reply reports the readiness flag to the meter app instead of being gated by it.
    if (action == CHECK_APP_RUNNING_ACTION) {
      onCheckAppRunningAction(isApplicationReady)
    } else if (!isApplicationReady) {
      // Return if the app is not running
      return
    } else if (!MeterController.isUsingMeterCompanion()) {
      // return if we don't need to use meter companion
      return
    } else if (action == METER_STATE_ACTION) {
      onMeterStateAction(intent.extras)
    } else if (action == FINISH_JOB_ACTION) {
      onFinishJobAction(intent.extras)
    }
  }

  private fun onCheckAppRunningAction(isApplicationReady: Boolean) {
    AnalyticsController.getInstance().logMethod(MeterCompanionBroadcastReceiver::class.java)
    meterCompanionBroadcastSenderService.sendAppRunning(isApplicationReady)
  }

  private fun onFinishJobAction(bundle: Bundle?) {
    AnalyticsController.getInstance().logMethod(MeterCompanionBroadcastReceiver::class.java)
    if (bundle == null) return

    // getInt returns 0 for any missing key, so absent values arrive as zero.
    val fare = bundle.getInt(FARE_KEY)
    val extras = bundle.getInt(EXTRAS_KEY)
    val tip = bundle.getInt(GRATUITY_KEY)
    val waitingTimeMinutes = bundle.getInt(WAITING_TIME_MINUTES_KEY)
    // The raw value is divided by ten: 125 becomes 12.5. It is then converted with the locale's
    // useMiles setting and truncated by toInt.
    val distanceDeciKms = bundle.getLong(DISTANCE_KEY) / 10.0

    AnalyticsController.getInstance().logMethod(MeterCompanionBroadcastReceiver::class.java, fare, extras, tip, waitingTimeMinutes, distanceDeciKms)

    Connection.setMeterCompanionFare(
        fare,
        extras,
        tip,
        waitingTimeMinutes,
        UtilMethods.distanceFromMetres(distanceDeciKms, LocaleConfig.useMiles).toInt())
  }

  private fun onMeterStateAction(bundle: Bundle?) {
    AnalyticsController.getInstance().logMethod(MeterCompanionBroadcastReceiver::class.java)
    bundle ?: return
    // A missing MeterReady reads as false, so the message is dropped without touching the stored
    // state.
    if (!bundle.getBoolean(METER_READY))
      return

    val hired = bundle.getBoolean(HIRED_KEY)
    val stopped = bundle.getBoolean(STOPPED_KEY)

    AnalyticsController.getInstance().logMethod(MeterCompanionBroadcastReceiver::class.java, hired, stopped)

    // Repeats are suppressed: hired=true, stopped=false arriving twice forwards only once, and a
    // change in either flag forwards both.
    if (this.hired != hired || this.stopped != stopped) {
      this.hired = hired
      this.stopped = stopped
      Connection.setMeterCompanionState(hired , stopped)
    }
  }

  companion object {
    /**
     * Action strings and extra keys must match exactly what the meter app puts in its broadcasts.
     */
    private const val CHECK_APP_RUNNING_ACTION = "com.ralvirex.meterapp.CHECK_APP_RUNNING"
    private const val DISTANCE_KEY = "Distance"
    private const val EXTRAS_KEY = "Extras"
    private const val FARE_KEY = "Fare"
    private const val FINISH_JOB_ACTION = "com.ralvirex.meterapp.FINISH_JOB_ACTION"
    private const val GRATUITY_KEY = "Gratuity"
    private const val HIRED_KEY = "Hired"
    private const val METER_READY = "MeterReady"
    private const val METER_STATE_ACTION = "com.ralvirex.meterapp.METER_STATE_ACTION"
    private const val STOPPED_KEY = "Stopped"
    private const val WAITING_TIME_MINUTES_KEY = "WaitingTimeMinutes"
  }
}
