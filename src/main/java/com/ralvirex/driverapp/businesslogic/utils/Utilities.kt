/*
 * Holds unit-conversion constants and converts distances stored in centimetres to miles or
 * kilometres.
 */
package com.ralvirex.driverapp.businesslogic.utils

class Utilities() {
    companion object {
        private const val AZURE = "azure"
        private const val MILES_PER_CENTIMETRE = 6.21371192e-06
        private const val KILOMETRES_PER_CENTIMETRE = 0.00001
        private const val MILES_PER_METRE = 0.000621371192
        private const val KILOMETRES_PER_METRE = 0.001
        private const val FLIGHT_NUMBER_REGEX = "^([^\\W_]{2}[a-z]?)?(\\d{1,4})[a-z]?\$"

        fun distanceFromCentimetres(centimetres: Long, aUseMiles: Boolean): Double {
            // Example: 150000 cm gives 1.5 km, or about 0.932 miles when aUseMiles is true.
            return centimetres * if (aUseMiles) MILES_PER_CENTIMETRE else KILOMETRES_PER_CENTIMETRE
        }
    }
}
