/*
 * Serializable device record where the id is required, the name may be null, and selected defaults
 * to false.
 */
package com.ralvirex.driverapp.businesslogic.clover.models

import kotlinx.serialization.Serializable

@Serializable
data class CloverDevice(val name: String?, val id: String, var selected: Boolean = false)
