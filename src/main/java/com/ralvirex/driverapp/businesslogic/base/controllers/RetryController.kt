/*
 * Keeps one result callback per request id, guarded by the object's lock, and exposes a shared
 * flow of string pairs.
 */
package com.ralvirex.driverapp.businesslogic.base.controllers

import kotlinx.coroutines.flow.MutableSharedFlow

object RetryController {
    private val cacheCallbacks = mutableMapOf<String, Function1<Result<Boolean>, Unit>>()

    val requestsSharedFlow = MutableSharedFlow<Pair<String, String>>()

    fun addToCache(id: String, callback: (Result<Boolean>) -> Unit) = synchronized(this) {
        cacheCallbacks.remove(id)
        cacheCallbacks[id] = callback
    }

    /**
     * This hands each callback out once, removing it from the map; an unknown id gives null.
     */
    fun popCallback(id: String): ((Result<Boolean>) -> Unit)? = synchronized(this) {
        cacheCallbacks.remove(id)
    }
}
