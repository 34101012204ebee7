package com.ralvirex.driverapp.businesslogic.base.services

import kotlin.Result
import kotlin.coroutines.Continuation

/**
 * Resumes the continuation suspended in [KtorApiClient.checkRetry] with the given result.
 */
private class CheckRetryResumer(
    private val continuation: kotlin.coroutines.Continuation<Any?>,
) : (Result<Any?>) -> Unit {
    /**
     * A failure result makes the suspended call throw there, and a success result returns its
     * value.
     */
    override fun invoke(result: Result<Any?>) {
        continuation.resumeWith(result)
    }
}
