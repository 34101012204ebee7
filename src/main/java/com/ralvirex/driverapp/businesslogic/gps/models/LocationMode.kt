package com.ralvirex.driverapp.businesslogic.gps.models

enum class LocationMode(val value: Byte) {
    Default(0),
    NoFusedLocation(1),
    NoAlternateProviders(2),
    NoEstimatedFix(4),

    /** Allows location to be overridden by mock location. */
    AllowMockLocation(8);

    companion object {
        operator fun get(value: Byte): LocationMode {
            // Only exact matches count: unlisted values, including sums like 3, fall back to
            // Default.
            return LocationMode.values().firstOrNull { it.value == value } ?: Default
        }
    }

}
