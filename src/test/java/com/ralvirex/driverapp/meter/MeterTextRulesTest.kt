/*
 * Checks MeterController.createMeterText against LocaleConfig values set directly, under a British
 * English device locale.
 */
package com.ralvirex.driverapp.meter

import com.ralvirex.driverapp.businesslogic.locale.LocaleConfig
import com.ralvirex.driverapp.controllers.MeterController
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The meter's money text: dashes for an unhired meter, minor units with the locale's places, the symbol only in Australia. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en-rGB")
class MeterTextRulesTest {

    private fun locale(places: Int, country: Int, symbol: String = "£") {
        // The decimal flag follows the place count, so locale(0, ...) also turns decimals off.
        LocaleConfig.currencyDecimalPlaces = places > 0
        LocaleConfig.currencyDecimalPlacesValue = places
        LocaleConfig.countryCode = country
        LocaleConfig.currencySymbol = symbol
    }

    @Test
    fun amountsPlacesAndPlaceholders() {
        locale(2, 44)
        // An unhired meter at zero shows dashes shaped by the places: "- -.- -" for two places, "-
        // - - -" for none.
        assertEquals("- -.- -", MeterController.createMeterText(0, false))
        assertEquals("0.00", MeterController.createMeterText(0, true))
        // A nonzero amount prints even when unhired: 1250 minor units with two places gives 12.50.
        assertEquals("12.50", MeterController.createMeterText(1250, false))
        locale(0, 44)
        assertEquals("- - - -", MeterController.createMeterText(0, false))
        assertEquals("1250", MeterController.createMeterText(1250, true))
        locale(2, 61, "$")
        assertEquals("$12.50", MeterController.createMeterText(1250, true))
    }
}
