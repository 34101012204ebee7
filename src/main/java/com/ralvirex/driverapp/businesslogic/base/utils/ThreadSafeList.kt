/*
 * Holds a list of candidates under one lock and tracks a current item. Items reported as failed
 * are skipped until every item has failed, and then the rotation restarts from the first one.
 * addAll, itemFailed and clear move the current item, and getItem reads it.
 */
package com.ralvirex.driverapp.businesslogic.base.utils

class ThreadSafeList<T> {

    private var list: List<T> = emptyList()
    private var failed: Set<T> = emptySet()
    private var currentItem: T? = null
    private val lock = Any()

    fun addAll(items: List<T>) {
        synchronized(lock) {
            list = list + items
            // Each append resets the current item to the list's first element, even when the list
            // already had items before this call.
            currentItem = list.firstOrNull()
        }
    }

    fun getItem(): T? {
        synchronized(lock) {
            return currentItem
        }
    }

    fun clear() {
        synchronized(lock) {
            list = emptyList()
            currentItem = null
            failed = emptySet()
        }
    }

    /**
     * Only the failed set is cleared; the current item stays where it was.
     */
    fun resetFailed() {
        synchronized(lock) {
            failed = emptySet()
        }
    }

    fun isEqual(items: List<T>): Boolean {
        synchronized(lock) {
            return list == items
        }
    }

    fun isEmpty(): Boolean {
        synchronized(lock) {
            return list.isEmpty()
        }
    }

    /**
     * Returns true when every item has failed. For example, with [a, b], failing a moves to b and
     * returns false; failing b then clears the failed set, returns to a and returns true. An empty
     * list always returns true with a null current item.
     */
    fun itemFailed(active: T?): Boolean {
        synchronized(lock) {
            active?.let {
                failed = failed + it
            }

            // If all items failed, start over from the first one.
            val available = list.filterNot { failed.contains(it) }
            if (available.isEmpty()) {
                failed = emptySet()
                currentItem = list.firstOrNull()
                return true
            }

            // Try next item in the list.
            currentItem = available.firstOrNull()
            return false
        }
    }
}
