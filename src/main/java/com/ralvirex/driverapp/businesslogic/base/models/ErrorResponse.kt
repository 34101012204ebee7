/*
 * Serializable holder for an optional error message, which stays null when the field is absent.
 */
package com.ralvirex.driverapp.businesslogic.base.models

import kotlinx.serialization.Serializable

@Serializable
class ErrorResponse(val errorMessage: String? = null)
