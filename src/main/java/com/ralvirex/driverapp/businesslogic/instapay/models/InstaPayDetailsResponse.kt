/*
 * Carries InstaPay details decoded from JSON: terms text, a sign-up link and withdrawal amounts.
 */
package com.ralvirex.driverapp.businesslogic.instapay.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails on any missing key; JSON key additionalInformation
 * fills termsAndConditions.
 */
@Serializable
data class InstaPayDetailsResponse(
    @SerialName("additionalInformation") var termsAndConditions: String,
    var revolutSignUpLink: String,
    var availableToWithdraw: Long,
    var withdrawalLimit: Long,
    var maxWithdrawalPerDay: Long
)
