package com.ralvirex.driverapp.businesslogic.clover.models.requests

import kotlinx.serialization.Serializable

/**
 * Represents a request to print custom text receipt on Clover device
 *
 * @property text text message to print
 */
@Serializable
data class CloverCustomPrintRequest(val text: Array<String>)
