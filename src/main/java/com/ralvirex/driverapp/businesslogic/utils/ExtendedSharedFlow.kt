/*
 * Wraps a MutableSharedFlow so callers can register plain callback observers. Each observe call
 * launches one collecting coroutine in the given scope and hands every later emission to the
 * observer on the main dispatcher. The observer-to-Job map is the only bookkeeping, so remove
 * needs the same observer instance to cancel its collection.
 */
package com.ralvirex.driverapp.businesslogic.utils

import com.ralvirex.driverapp.businesslogic.gps.utils.CoroutinesUtility
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest

class ExtendedSharedFlow<T> @JvmOverloads constructor(flow: MutableSharedFlow<T>? = null, private val scope: CoroutineScope = CoroutinesUtility.IOScope()) {
    private val observers = mutableMapOf<Observer<T>, Job>()
    private val sharedFlow = flow ?: MutableSharedFlow()

    /**
     * Returns the underlying flow itself, not a current value.
     */
    val value
        get() = sharedFlow

    fun observe(observer: Observer<T>) {
        // observer has been attached already
        if (observer in observers) {
            return
        }

        val job = scope.launch {
            sharedFlow.collectLatest {
                // With collectLatest, a newer value cancels a delivery that is still waiting for
                // the main thread.
                withContext(Dispatchers.Main) {
                    observer.notify(it)
                }
            }
        }
        observers[observer] = job
    }

    fun remove(observer: Observer<T>) {
        observers.remove(observer)?.cancel()
    }

    fun interface Observer<in T> {
        fun notify(value: T)
    }
}
