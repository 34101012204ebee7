/*
 * Keeps a mutex-guarded list and announces its changes through a StateFlow of fresh Any objects,
 * so collectors get a signal to re-read rather than the list itself. Adding, prepending and
 * removing change the list under the lock and then signal, while popSilently and size only take
 * the lock.
 */
package com.ralvirex.driverapp.businesslogic.base.utils

import kotlinx.atomicfu.atomic
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Multithread-safe implementation of thread safe queue
 */
internal class AtomicListMutableStateFlow<T>(
    initialValue: List<T> = listOf()
) : StateFlow<Any> {
    private val updateMutex = Mutex()

    // A fresh object is emitted on every change so collectors are always notified
    private val stateFlow = MutableStateFlow<Any>(Any())
    private val state: MutableList<T> = initialValue.toMutableList()
    private val atomicState = atomic(initialValue.toMutableList())

    suspend fun emit(item: T) {
        updateMutex.withLock {
            state.add(item)
        }
        // The signal is sent after the lock is released, so quick successive changes may reach a
        // slow collector as one signal.
        stateFlow.emit(Any())
    }

    suspend fun remove(matcher: (T) -> Boolean) {
        updateMutex.withLock {
            state.removeAll(matcher)
        }
        // Signals even when no element matched.
        stateFlow.emit(Any())
    }

    suspend fun prependEmit(item: T) {
        updateMutex.withLock {
            state.add(0, item)
        }
        stateFlow.emit(Any())
    }

    /**
     * Returns null on an empty list and sends no signal.
     */
    suspend fun popSilently(): T? = updateMutex.withLock {
        state.removeFirstOrNull()
    }

    suspend fun size(): Int = updateMutex.withLock {
        state.size
    }

    override val replayCache: List<Any>
        get() = stateFlow.replayCache

    override val value: Any
        get() = stateFlow.value

    override suspend fun collect(collector: FlowCollector<Any>): Nothing {
        stateFlow.collect(collector)
    }
}
