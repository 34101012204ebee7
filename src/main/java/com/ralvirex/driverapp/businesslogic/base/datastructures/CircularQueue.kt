package com.ralvirex.driverapp.businesslogic.base.datastructures

/**
 * Fixed-capacity queue: once full, adding drops the oldest element. Iterates oldest first.
 */
class CircularQueue<T>(private val capacity: Int) : AbstractCollection<T>() {
    private val items = ArrayDeque<T>(capacity)

    override val size: Int
        get() = items.size

    override fun iterator(): Iterator<T> = items.iterator()

    fun add(element: T) {
        if (capacity <= 0) return
        if (items.size >= capacity) items.removeFirst()
        items.addLast(element)
    }
}
