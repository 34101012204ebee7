/*
 * Caches the latest odometer state and tells attached listeners about distance or waiting changes.
 * Readers call getMeterDetails, which fetches from Connection only while the cache is empty.
 * Pushed updates go through notifyChanged, and reset empties the cache so the next read fetches
 * again. The format helpers turn raw values into display strings that follow the locale's unit
 * setting.
 */
package com.ralvirex.driverapp.controllers

import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.locale.LocaleConfig
import com.ralvirex.driverapp.util.Connection
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverservice.RalvirexOdometerState
import java.util.Locale
import kotlin.jvm.JvmStatic
import kotlin.math.floor

object OdoMeterController {

    /**
     * Null means nothing is cached yet; a null fetch result leaves it empty, so the next read
     * fetches again.
     */
    private var state: RalvirexOdometerState? = null
    private val odoMeterStateObservers = ArrayList<Listener>()

    @JvmStatic
    fun getMeterDetails(): RalvirexOdometerState? {
        if (state == null) {
            state = Connection.getJourneyDistance()
        }
        return state
    }

    @JvmStatic
    fun reset() {
        state = null
    }

    @JvmStatic
    fun notifyChanged(state: RalvirexOdometerState?) {
        // Stores the value even when it is null, which forces a fresh fetch on the next read.
        this.state = state
        notifyDistanceObservers()
    }

    @JvmStatic
    fun notifyWaitChanged() {
        notifyWaitChangeObservers()
    }

    private fun notifyDistanceObservers() {
        // Listeners run in the order they were attached.
        for (listener in odoMeterStateObservers) {
            listener.onDetailsChanged()
        }
    }

    private fun notifyWaitChangeObservers() {
        for (listener in odoMeterStateObservers) {
            listener.onWaitChanged()
        }
    }

    @JvmStatic
    fun attach(observer: Listener) {
        odoMeterStateObservers.add(observer)
    }

    @JvmStatic
    fun remove(observer: Listener) {
        odoMeterStateObservers.remove(observer)
    }

    @JvmStatic
    fun getDistance(): Long {
        // Gives 0 when no state is available.
        return getMeterDetails()?.Distance ?: 0
    }

    @JvmStatic
    fun isWaiting(): Boolean {
        // False when no state is available; otherwise true only when State equals 2.
        return getMeterDetails()?.State == 2
    }

    @JvmStatic
    fun getWaitingTime(): Int {
        return getMeterDetails()?.WaitingTimeMinutes ?: 0
    }

    @JvmStatic
    fun formatDistance(aCentimetres: Long): String {
        // The value is truncated, not rounded, to one decimal: a converted distance of 1.27
        // becomes 12.7, floors to 12, then 1.2.
        return String.format(
            Locale.getDefault(),
            "%.1f %s",
            floor(UtilMethods.distanceFromCentimetres(aCentimetres, LocaleConfig.useMiles) * 10.0) / 10.0,
            MainApplication.getContext().getString(UtilMethods.distanceUnitString(LocaleConfig.useMiles))
        )
    }

    @JvmStatic
    fun formatTime(minutes: Long): String {
        // The minutes are passed to the format_time_mins string resource.
        return MainApplication.getContext().getString(R.string.format_time_mins, minutes)
    }

    interface Listener {
        fun onDetailsChanged()
        fun onWaitChanged()
    }
}
