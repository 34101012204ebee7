package com.ralvirex.driverapp.businesslogic.gps.models

/**
 * A position in decimal degrees.
 */
data class LocationHolder(val latitude: Double, val longitude: Double)
