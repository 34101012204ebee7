/*
 * Captures a request holder and its target address so the request can run later inside a coroutine
 * scope; the call never reads the scope itself.
 */
package com.ralvirex.driverapp.businesslogic.base.services

import com.ralvirex.driverapp.businesslogic.base.models.RequestHolder
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration

import kotlinx.coroutines.CoroutineScope

/**
 * The coroutine-scope lambda in [KtorApiClient.sendRequest].
 * Forwards to [KtorApiClient.makeNetworkCall] with the [AuthResponseBody] reader.
 */
private class SendRequestBlock(
    private val holder: RequestHolder<Any?>,
    private val address: ApiConfiguration.WebApiAddress,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        // Each call gets a new AuthResponseBody, which yields null for an unreadable body but
        // still rethrows cancellation.
        return KtorApiClient.makeNetworkCall(holder, address, AuthResponseBody())
    }
}
