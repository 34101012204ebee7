/*
 * Adds a JSON content type header as a default to requests from the Ktor client it is installed
 * in, so callers sending JSON bodies need not set it each time.
 */
package com.ralvirex.driverapp.businesslogic.base.services

import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.request.header
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders

/** Ktor [DefaultRequest.DefaultRequestBuilder] block: sets `Content-Type: application/json` on every request. */
internal object DefaultRequestConfig : (DefaultRequest.DefaultRequestBuilder) -> Unit {
    override fun invoke(install: DefaultRequest.DefaultRequestBuilder) {
        install.header(HttpHeaders.ContentType, ContentType.Application.Json)
    }
}
