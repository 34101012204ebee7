package com.ralvirex.driverapp.businesslogic.base.services

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import kotlin.coroutines.cancellation.CancellationException

/**
 * Ktor block that reads the response body, or yields null when it can't be read.
 */
internal class AuthResponseBody : suspend (HttpResponse) -> Any? {
    override suspend fun invoke(response: HttpResponse): Any? {
        return try {
            // Any failure reading or decoding the body yields null instead of reaching the caller.
            response.call.body<Any?>()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
    }
}
