/*
 * Holds mutable process-wide locale settings for currency and distances, exposed to Java as plain
 * static fields.
 */
package com.ralvirex.driverapp.businesslogic.locale

object LocaleConfig {
    @JvmField
    var currencyDiv = 100
    @JvmField
    var currencySymbol: String = "\u00A3"
    @JvmField
    var countryCode: Int = 0
    @JvmField
    var useMiles = true
    @JvmField
    var currencyDecimalPlaces = false
    @JvmField
    var currencyDecimalPlacesValue = 0
}
