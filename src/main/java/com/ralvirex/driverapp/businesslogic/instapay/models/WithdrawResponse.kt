/*
 * Holds a withdrawal reply whose message stays null when the JSON omits it.
 */
package com.ralvirex.driverapp.businesslogic.instapay.models

import kotlinx.serialization.Serializable

@Serializable
data class WithdrawResponse(
    val message: String? = null
)
