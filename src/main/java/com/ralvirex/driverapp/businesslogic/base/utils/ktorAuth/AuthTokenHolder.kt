package com.ralvirex.driverapp.businesslogic.base.utils.ktorAuth

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps the current token: loaded once through [loadTokens], replaced by [setToken]; concurrent
 * refreshes run one at a time (the refresh block may itself read the held token).
 */
class AuthTokenHolder<T>(private val loadTokens: suspend () -> T?) {
    private val mutex = Mutex()
    private var value: T? = null
    private var loaded = false

    suspend fun loadToken(): T? {
        if (!loaded) {
            value = loadTokens()
            loaded = true
        }
        return value
    }

    suspend fun setToken(block: suspend () -> T?): T? = mutex.withLock {
        val token = block()
        value = token
        loaded = true
        token
    }
}
