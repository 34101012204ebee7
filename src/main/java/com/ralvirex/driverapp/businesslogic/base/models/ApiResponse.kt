/*
 * Carries a call's outcome: Success with data and headers, or Error with a message and code.
 */
package com.ralvirex.driverapp.businesslogic.base.models

import io.ktor.http.Headers

sealed class ApiResponse<out T> {
    data class Success<T>(val data: T, val headers: Headers = Headers.Empty) : ApiResponse<T>()
    data class Error(val message: String, val code: Int = 400) : ApiResponse<Nothing>()
}
