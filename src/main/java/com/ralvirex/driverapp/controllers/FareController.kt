/*
 * Holds the six fare-entry items for a job and exposes their integer values. init builds them once
 * with the locale's currency symbol and distance unit. init must run before reset or any getter,
 * since every item is lateinit and reading one earlier throws. reset clears the entries for a new
 * job, pre-filling fare and gratuity from the job.
 */
package com.ralvirex.driverapp.controllers

import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.locale.LocaleConfig
import com.ralvirex.driverapp.util.FareItem
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverservice.RalvirexJob
import kotlin.jvm.JvmStatic

object FareController {
    @JvmStatic
    lateinit var fareItem: FareItem
        private set

    @JvmStatic
    lateinit var distanceItem: FareItem
        private set

    @JvmStatic
    lateinit var waitingTimeItem: FareItem
        private set

    @JvmStatic
    lateinit var extrasItem: FareItem
        private set

    @JvmStatic
    lateinit var gratuityItem: FareItem
        private set

    @JvmStatic
    lateinit var docketItem: FareItem
        private set

    @JvmStatic
    fun init() {
        // The unit string resource is chosen by LocaleConfig.useMiles and read once here, so a
        // later locale change needs another init.
        val unitResId = UtilMethods.distanceUnitString(LocaleConfig.useMiles)
        fareItem = FareItem(
            R.string.label_fare,
            LocaleConfig.currencySymbol,
            MAX_FARE_LENGTH,
            true,
            0
        )
        distanceItem = FareItem(
            R.string.label_distance,
            MainApplication.getContext().getString(unitResId),
            MAX_DISTANCE_LENGTH,
            false,
            1
        )
        waitingTimeItem = FareItem(
            R.string.label_waiting_time,
            "",
            MAX_DISTANCE_LENGTH,
            false,
            0
        )
        extrasItem = FareItem(
            R.string.label_extras,
            LocaleConfig.currencySymbol,
            MAX_FARE_LENGTH,
            true,
            0
        )
        gratuityItem = FareItem(
            R.string.label_gratuity,
            LocaleConfig.currencySymbol,
            MAX_FARE_LENGTH,
            true,
            0
        )
        docketItem = FareItem(
            R.string.label_docket,
            "",
            MAX_FARE_LENGTH,
            false,
            0
        )
    }

    fun reset(job: RalvirexJob?) {
        var fare = ""
        var gratuity = ""
        if (job != null) {
            // Discount is added to Fare, so Fare 1500 with Discount -200 pre-fills "1300". A zero
            // Fare, or a sum of 0 or less, leaves the fare empty.
            val discountedFare = job.Discount + job.Fare
            if (job.Fare != 0 && discountedFare > 0) {
                fare = discountedFare.toString()
            }
            // Gratuity is pre-filled only when positive; with a null job both fare and gratuity
            // stay empty.
            if (job.Gratuity > 0) {
                gratuity = job.Gratuity.toString()
            }
        }
        fareItem.value = fare
        distanceItem.value = ""
        waitingTimeItem.value = ""
        extrasItem.value = ""
        gratuityItem.value = gratuity
        docketItem.value = ""
    }

    @JvmStatic
    val fare: Int
        get() = fareItem.getIntValue()

    @JvmStatic
    val distance: Int
        get() = distanceItem.getIntValue()

    @JvmStatic
    val waitingTime: Int
        get() = waitingTimeItem.getIntValue()

    @JvmStatic
    val extras: Int
        get() = extrasItem.getIntValue()

    @JvmStatic
    val gratuity: Int
        get() = gratuityItem.getIntValue()

    @JvmStatic
    val docket: Int
        get() = docketItem.getIntValue()

    /**
     * Sums only fare, extras and gratuity; distance, waiting time and docket do not count, so 1300
     * + 200 + 100 gives 1600.
     */
    @JvmStatic
    val total: Int
        get() = fareItem.getIntValue() + extrasItem.getIntValue() + gratuityItem.getIntValue()

    private const val MAX_FARE_LENGTH = 8
    private const val MAX_DISTANCE_LENGTH = 5
}
