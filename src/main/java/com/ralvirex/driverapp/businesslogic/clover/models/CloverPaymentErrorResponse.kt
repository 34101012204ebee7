/*
 * Serializable Clover payment error where every field is nullable and defaults to null, and
 * message is exposed as a JVM field.
 */
package com.ralvirex.driverapp.businesslogic.clover.models

import kotlinx.serialization.Serializable

@Serializable
data class CloverPaymentErrorResponse(
    var code: String? = null,
    @JvmField var message: String? = null,
    var requestId: String? = null,
    var requestType: String? = null,
    var type: String? = null
)
