/*
 * Tip request body whose mutable amount is written under the JSON key baseAmount and defaults to
 * zero.
 */
package com.ralvirex.driverapp.businesslogic.clover.models.requests

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CloverTipRequest(
	@SerialName(value = "baseAmount")
	@JvmField
	var amount: Int = 0
)
