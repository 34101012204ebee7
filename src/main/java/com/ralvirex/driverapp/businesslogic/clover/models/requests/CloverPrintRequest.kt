/*
 * Print request body that holds only a nested delivery method string, turned into JSON through
 * kotlinx serialization.
 */
package com.ralvirex.driverapp.businesslogic.clover.models.requests

import kotlinx.serialization.Serializable

@Serializable
data class CloverPrintRequest(
	val deliveryOption: DeliveryOption
) {
	@Serializable
	data class DeliveryOption(
		val method: String
	)
}
