/*
 * Keeps one process-wide copy of the taxi meter's figures: the latest RalvirexMeterState pushed in
 * by setMeterState, the fare and extras reported by an external meter, and the extras, tolls and
 * gratuity entered by the driver. Readers take fare, distance and waiting time from the current
 * state and fall back to zero while no state has arrived. Setters that change cost forward the
 * value to Connection and then call the cost observers. State, tariff and external-fare updates go
 * out to the three listener lists at the end of the object. Every isUsing check returns false
 * until setMeterConnection replaces the NONE default.
 */
package com.ralvirex.driverapp.controllers

import android.content.Context
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.locale.LocaleConfig
import com.ralvirex.driverapp.businesslogic.utils.Utilities
import com.ralvirex.driverapp.util.Connection
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverservice.RalvirexConfig
import com.ralvirex.driverservice.RalvirexMeterState
import java.math.BigDecimal
import java.util.Locale
import kotlin.jvm.JvmStatic

object MeterController {

    /**
     * Holds the last fare reported through updateFareFromExternalMeter; reset sets it back to
     * zero.
     */
    @JvmStatic
    var externalMeterFare: Int = 0
        private set
    @JvmStatic
    var externalMeterExtras: Int = 0
        private set
    /**
     * Set by setExternalExtras together with the tolls, and counted in externalMeterTotal, which
     * leaves out externalDriverGratuity.
     */
    @JvmStatic
    var externalDriverExtras: Int = 0
        private set
    @JvmStatic
    var externalDriverTolls: Int = 0
        private set
    @JvmStatic
    var externalDriverGratuity: Int = 0
        private set
    /**
     * The old fields are a snapshot taken by setOldState; setGratuity and setExtras also overwrite
     * oldGratuity and oldExtras directly.
     */
    @JvmStatic
    var oldWaitingTime: Int = 0
        private set
    @JvmStatic
    var oldDistance: Int = 0
        private set
    @JvmStatic
    var oldFare: Int = 0
        private set
    @JvmStatic
    var oldGratuity: Int = 0
        private set
    @JvmStatic
    var oldExtras: Int = 0
        private set
    /**
     * Comes from onMeterTariffChanged; extras count as allowed only when this is above zero.
     */
    @JvmStatic
    var maxExtras: Int = 0
        private set
    @JvmStatic
    var isManualWaitingEnabled: Boolean = false
        private set
    @JvmStatic
    var meterState: RalvirexMeterState? = null
        private set
    /**
     * Changed only by setGratuity, clearGratuity and reset.
     */
    @JvmStatic
    var gratuity: Int = 0
        private set

    /**
     * Both flags are written by onMeterTimetableChanged and read only by isManualTariffsAvailable.
     */
    private var manualTariffsAvailable : Boolean = false
    private var allowTariffChangeWhileHired : Boolean = false
    /** True if the meter-on reminder sound has already been played. */
    var meterOnReminderSoundPlayed: Boolean = false

    interface MeterStateListener {
        fun onDistanceChanged(distance: Long)
        fun onCostChanged(fare: Int, extras: Int)
        fun onStateChanged(state: RalvirexMeterState.Mode)
    }

    interface MeterTariffListener {
        fun onMeterTimetableChanged()
        fun onMeterTariffChanged()
    }

    interface ExternalMeterListener {
        fun onExternalMeterFare(fare: Int, extras: Int)
    }

    /**
     * meterState is still null when this initializer runs, so the name starts as the empty string
     * until setMeterState or onMeterTariffChanged replaces it.
     */
    @JvmStatic
    var tariffName: String? = meterState?.TariffName ?: ""
    private var meterConnection: RalvirexConfig.MeterConnection = RalvirexConfig.MeterConnection.NONE

    @JvmStatic
    val isExtrasAllowed: Boolean
        get() = maxExtras > 0

    @JvmStatic
    val extras: Int
        get() {
            val ms = meterState
            return if (ms != null) ms.Extras else 0
        }

    /**
     * Formats the distance text, or a placeholder when the GPS signal is lost.
     *
     * @param activity any activity which can be used as a context by getString
     * @return the formatted distance text
     */
    @JvmStatic
    fun formatDistance(activity: Context): String {
        var distanceString: String
        val useMiles = LocaleConfig.useMiles
        when {
            // A lost GPS signal shows a dash placeholder with the unit. Otherwise integer division
            // by 100 drops the remainder, so 123456 becomes 1234.
            meterState != null && meterState!!.GpsLost -> distanceString = "-" + UtilMethods.getDecimalSeparator() + "- " + activity.getString(UtilMethods.distanceUnitString(useMiles))
            else -> distanceString = UtilMethods.formatDistance(getDistance() / 100, useMiles, activity)
        }

        return distanceString
    }

    @JvmStatic
    fun getFare(): Int {
        val ms = meterState
        return if (ms != null) ms.Fare else 0
    }

    @JvmStatic
    fun setGratuity(value: Int) {
        // The old gratuity is overwritten too, so a later setOldState snapshot and this value
        // agree; observers hear nothing while meterState is null.
        gratuity = value
        oldGratuity = value
        Connection.setMeterGratuity(value)
        notifyMeterStateCostObservers()
    }

    @JvmStatic
    fun getTotal(): Int {
        // Gratuity is not included: a Fare of 1250 with Extras of 200 gives 1450.
        val ms = meterState ?: return 0
        return ms.Fare + ms.Extras
    }

    @JvmStatic
    fun getDistance(): Long {
        return if (meterState != null) meterState!!.Distance else 0
    }

    @JvmStatic
    fun getDistanceTenths(): Int {
        // The value is treated as centimetres, converted to miles or kilometres, and then scaled
        // and truncated, so a converted 2.37 gives 23.
        return (Utilities.distanceFromCentimetres(getDistance(), LocaleConfig.useMiles) * 10).toInt()
    }

    @JvmStatic
    fun getWaitingTime(): Int {
        return if (meterState != null) meterState!!.WaitingTimeMinutes else 0
    }

    /**
     * Gratuity is kept out of this sum, as it is in getTotal.
     */
    val externalMeterTotal: Int
        get() = externalMeterFare + externalMeterExtras + externalDriverExtras + externalDriverTolls

    @JvmStatic
    fun setExternalExtras(extras: Int, tolls: Int) {
        externalDriverExtras = extras
        externalDriverTolls = tolls
        // No listener is told about this change, unlike setExtras.
        Connection.setMeterExtras(extras, tolls)
    }

    @JvmStatic
    fun setExternalGratuity(gratuity: Int) {
        externalDriverGratuity = gratuity
        Connection.setMeterGratuity(gratuity)
    }

    @JvmStatic
    fun isFixedPrice(): Boolean {
        return if (meterState != null) meterState!!.FixedPrice else false
    }

    @JvmStatic
    fun isUsingInternalMeter(): Boolean {
        // Needs the INTERNAL connection. Even then, a busy street pickup is excluded unless the
        // driver settings allow street pickups with the meter.
        return (meterConnection === RalvirexConfig.MeterConnection.INTERNAL
                && (ApiConfiguration.getDriverSettings().isStreetPickupWithMeter
                || !StatusController.isBusy
                || !StatusController.isStreetPickup))
    }

    @JvmStatic
    fun isForHire(): Boolean {
        return if (meterState != null) meterState!!.State === RalvirexMeterState.Mode.FOR_HIRE else false
    }


    @JvmStatic
    fun isUsingExternalMeter(): Boolean {
        // All three external kinds count here; only EXTERNAL_DATA and METER_COMPANION also count
        // as data meters below.
        return (meterConnection === RalvirexConfig.MeterConnection.EXTERNAL_DEFAULT
                || meterConnection === RalvirexConfig.MeterConnection.EXTERNAL_DATA
                || meterConnection === RalvirexConfig.MeterConnection.METER_COMPANION)
    }

    @JvmStatic
    fun isUsingExternalDataMeter(): Boolean {
        return (meterConnection === RalvirexConfig.MeterConnection.EXTERNAL_DATA
                || meterConnection === RalvirexConfig.MeterConnection.METER_COMPANION)
    }

    @JvmStatic
    fun isUsingMeterCompanion(): Boolean {
        return meterConnection === RalvirexConfig.MeterConnection.METER_COMPANION
    }

    @JvmStatic
    fun isInternalMeterActive(): Boolean {
        if (!isUsingInternalMeter()) return false
        val state = meterState?.State
        // Only HIRED and STOPPED count, so FOR_HIRE or a missing state gives false.
        return state === RalvirexMeterState.Mode.HIRED
                || state === RalvirexMeterState.Mode.STOPPED
    }

    @JvmStatic
    fun isExternalMeterActive(): Boolean {
        return isUsingExternalMeter() && Connection.isMeterActive()
    }

    @JvmStatic
    fun setMeterConnection(meterConnection: RalvirexConfig.MeterConnection) {
        this.meterConnection = meterConnection
    }

    @JvmStatic
    fun isManualTariffsAvailable() : Boolean {
        // All three must hold. With only one tariff name, or with the internal meter active and no
        // change allowed while hired, the result is false.
        return manualTariffsAvailable &&
                (allowTariffChangeWhileHired || !isInternalMeterActive()) &&
                Connection.getAvailableTariffNames().size > 1
    }

    @JvmStatic
    fun onMeterTimetableChanged(manualTariffsAvailable: Boolean, allowTariffChangeWhileHired: Boolean) {
        // The flags are stored before the loop, so listeners that call isManualTariffsAvailable
        // already see the new values.
        this.manualTariffsAvailable = manualTariffsAvailable
        this.allowTariffChangeWhileHired = allowTariffChangeWhileHired

        for (listener in meterTariffListeners) {
            listener.onMeterTimetableChanged()
        }
    }

    @JvmStatic
    fun onMeterTariffChanged(tariffName: String, maxExtras: Int, manualWaiting: Boolean) {
        // These fields are assigned before the listeners run, so they can read the new tariff at
        // once.
        this.tariffName = tariffName
        this.maxExtras = maxExtras
        this.isManualWaitingEnabled = manualWaiting

        for (listener in meterTariffListeners) {
            listener.onMeterTariffChanged()
        }
    }

    /** Updates the meter state and notifies the listeners. Returns true if the meter is hired. */
    @JvmStatic
    fun setMeterState(updatedMeterState: RalvirexMeterState?): Boolean {
        // A null update clears the stored state and returns false without notifying anyone.
        meterState = updatedMeterState
        if (updatedMeterState == null) {
            return false
        }

        var justLoggedInInternalMeter = false
        // Set a meter as used when hired.
        if (updatedMeterState.State === RalvirexMeterState.Mode.HIRED) {
            justLoggedInInternalMeter = true
            JobController.meterUsed = true
        }

        tariffName = updatedMeterState.TariffName

        notifyAllMeterStateObservers()

        return justLoggedInInternalMeter
    }

    @JvmStatic
    fun updateFareFromExternalMeter(fare: Int, extras: Int) {
        // Only the external fields change; meterState and its observers are left alone.
        externalMeterFare = fare
        externalMeterExtras = extras

        for (listener in externalMeterListeners) {
            listener.onExternalMeterFare(fare, extras)
        }
    }

    fun reset() {
        // Only gratuity and the external values are cleared. meterState, the old snapshot and the
        // connection stay, and Connection is not told.
        gratuity = 0
        externalDriverGratuity = 0
        externalMeterFare = 0
        externalMeterExtras = 0
        externalDriverExtras = 0
        externalDriverTolls = 0
    }

    @JvmStatic
    fun setExtras(extras: Int) {
        // Without a meterState, the value still reaches oldExtras and Connection through the elvis
        // fallback; tolls are always sent as 0.
        meterState?.Extras = extras
        oldExtras = extras
        Connection.setMeterExtras(meterState?.Extras ?: extras, 0)
        notifyMeterStateCostObservers()
    }

    @JvmStatic
    fun attach(observer: MeterStateListener) {
        meterStateObservers.add(observer)
    }

    @JvmStatic
    fun remove(observer: MeterStateListener) {
        meterStateObservers.remove(observer)
    }

    @JvmStatic
    fun attach(listener: MeterTariffListener) {
        meterTariffListeners.add(listener)
    }

    @JvmStatic
    fun remove(listener: MeterTariffListener) {
        meterTariffListeners.remove(listener)
    }

    @JvmStatic
    fun attach(listener: ExternalMeterListener) {
        externalMeterListeners.add(listener)
    }

    @JvmStatic
    fun remove(listener: ExternalMeterListener) {
        externalMeterListeners.remove(listener)
    }

    @JvmStatic
    fun isWaiting(): Boolean {
        // Waiting counts only while HIRED, so a waiting flag on a STOPPED meter gives false.
        return meterState?.Waiting == true && meterState?.State === RalvirexMeterState.Mode.HIRED
    }

    fun clearGratuity() = setGratuity(0)

    @JvmStatic
    fun setOldState() {
        // A FOR_HIRE meter keeps the previous snapshot. A null state is not FOR_HIRE, so it stores
        // zeros for the meter values.
        if (meterState?.State === RalvirexMeterState.Mode.FOR_HIRE) {
            return
        }
        oldWaitingTime = getWaitingTime()
        oldDistance = getDistance().toInt()
        oldFare = getFare()
        oldGratuity = gratuity
        oldExtras = extras
    }

    @JvmStatic
    fun createMeterText(inValue: Int, hired: Boolean): String {
        val decimalPlaces = LocaleConfig.currencyDecimalPlacesValue

        val displayedText: String
        // inValue is in minor currency units. Dashes replace the amount when it is zero or below
        // and the meter is not hired; with 2 decimal places this gives "- -.- -", and with 3 it
        // gives "-.- - -".
        if (inValue <= 0 && !hired) {
            if (LocaleConfig.currencyDecimalPlaces) {
                val decimalSymbol = UtilMethods.getDecimalSeparator()
                // Placeholder dashes around the decimal separator, depending on the number of decimal places.
                when(decimalPlaces) {
                    1 -> displayedText = "- - -" + decimalSymbol + "-"
                    2 -> displayedText = "- -" + decimalSymbol + "- -"
                    else -> displayedText = "-" + decimalSymbol + "- " + (1 until decimalPlaces).joinToString(separator = " ") { "-" }
                }
            } else {
                displayedText = "- - - -"
            }
        } else {
            if (LocaleConfig.currencyDecimalPlaces) {
                // Format with the appropriate number of decimal places.
                displayedText = String.format(Locale.getDefault(), "%." + decimalPlaces + "f", BigDecimal(inValue).movePointLeft(decimalPlaces))
            } else {
                displayedText = String.format(Locale.getDefault(), "%d", inValue)
            }
        }

        // The currency symbol is prepended only when countryCode equals 61; for every other code
        // the text is returned as it is.
        return if (LocaleConfig.countryCode == 61) LocaleConfig.currencySymbol + displayedText else displayedText
    }

    private fun notifyAllMeterStateObservers() {
        val ms = meterState ?: return
        // Each observer gets distance, then cost, then mode, all taken from the same state.
        for (observer in meterStateObservers) {
            observer.onDistanceChanged(ms.Distance)
            observer.onCostChanged(ms.Fare, ms.Extras)
            observer.onStateChanged(ms.State)
        }
    }

    private fun notifyMeterStateCostObservers() {
        val ms = meterState ?: return
        for (observer in meterStateObservers) {
            observer.onCostChanged(ms.Fare, ms.Extras)
        }
    }


    /**
     * Attaching a listener twice adds it twice, so it is called twice; each remove takes away one
     * occurrence.
     */
    private val meterStateObservers = ArrayList<MeterStateListener>()
    private val meterTariffListeners = ArrayList<MeterTariffListener>()
    private val externalMeterListeners = ArrayList<ExternalMeterListener>()
}
