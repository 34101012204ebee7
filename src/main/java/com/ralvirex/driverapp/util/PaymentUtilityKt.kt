/*
 * Holds the issuer prefix tests for PaymentUtility's Luhn check: the Visa digit is compared with
 * the first character, the Mastercard and Amex patterns with two- or four-character prefixes, and
 * the rest with the whole number.
 */
package com.ralvirex.driverapp.util

internal const val VISA_FIRST_DIGIT = '4'
internal val MASTERCARD_FIRST_DIGITS = Regex("^5[1-5]$")
internal val ALT_MASTERCARD_FIRST_DIGITS = Regex("^222[1-9]|27([0-1][0-9]|20)|2[3-6][0-9]{2}")
internal val AMEX_FIRST_DIGITS = Regex("^3[47]$")
internal val DINERS_FIRST_DIGITS = Regex("^6(?:5|011)[0-9]*")
internal val ALT_DINERS_FIRST_DIGITS = Regex("^3(?:0[0-59]|[68])[0-9]*")
internal val MAESTRO_FIRST_DIGITS = Regex("^(5018|5020|5038|6304|6761|6763|6334|6767|4903|4905|4911|4936|564182|633110|6333|6759|5600|5602|5603|5610|5611|5656|6700|6706|6709|6771|6773|6775).*?")
internal val JBC_FIRST_DIGITS = Regex("^(?:35|2131|1800)[0-9]*")
