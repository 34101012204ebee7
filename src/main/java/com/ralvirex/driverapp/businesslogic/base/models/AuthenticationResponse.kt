/*
 * Models the server's authentication reply as a kotlinx-serializable data class, with defaults
 * filling any field the JSON omits. The accessors turn the nullable licensing integer into
 * booleans by masking single bits. The overdue flag is only honoured once the global web API
 * version is new enough.
 */
package com.ralvirex.driverapp.businesslogic.base.models

import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import kotlinx.serialization.Serializable

/**
 * Bit flags carried in [AuthenticationResponse.licensing].
 */
private const val ACTIVATION_CODE_ENABLED = 1

private const val AUTHORISATIONS_ENABLED = 1 shl 1

private const val DRIVER_HAS_AUTHORISATION = 1 shl 2

private const val DRIVER_HAS_USED_AUTHORISATION = 1 shl 3

private const val DRIVER_FIRST_AUTHORISATION = (1 shl 1) or (1 shl 2) or (1 shl 4)

@Serializable
data class AuthenticationResponse(
    val apiVersion: Int = 0,
    val ghostVersion: String = "",
    val token: String? = null,
    val licensing: Int? = null,
    val graceDays: Int = 0,
    private val paymentOverdue: Boolean = false,
    val pinLength: Int = 4,
    val error: Int = 0,
    val message: String = ""
) {
    // Below web API version 42 the stored flag is ignored and false is returned, whatever the
    // server sent.
    fun isPaymentOverdue(): Boolean =
        if (ApiConfiguration.webApiVersion < 42) {
            false
        } else {
            paymentOverdue
        }

    // A null licensing makes every bit check false; e.g. licensing 5 (binary 101) is true here and
    // for driverHasAuthorisation, false for authorisationsEnabled.
    fun activationCodeEnabled(): Boolean =
        licensing != null && ((licensing and ACTIVATION_CODE_ENABLED) == ACTIVATION_CODE_ENABLED)

    fun authorisationsEnabled(): Boolean =
        licensing != null && ((licensing and AUTHORISATIONS_ENABLED) == AUTHORISATIONS_ENABLED)

    fun driverHasAuthorisation(): Boolean =
        licensing != null && ((licensing and DRIVER_HAS_AUTHORISATION) == DRIVER_HAS_AUTHORISATION)

    fun isFirstDriverAuthorisation(): Boolean = true
}
