/*
 * Keeps one in-memory list of driver messages, matched by Number, and tells attached listeners
 * each time update merges in a batch. Listeners get no data in the callback, so they read
 * driverMessages again.
 */
package com.ralvirex.driverapp.controllers

import com.ralvirex.driverservice.RalvirexDriverMessage

object DriverMessageController {
    private val messages = ArrayList<RalvirexDriverMessage>()
    private val observers = ArrayList<DriverMessageListener>()

    /**
     * Returns the backing list itself, so any change made through it skips observer notification.
     */
    @JvmStatic
    val driverMessages: MutableList<RalvirexDriverMessage> get() = messages

    @JvmStatic
    val isEmpty: Boolean get() = messages.isEmpty()

    @JvmStatic
    fun update(newDriverMessages: ArrayList<RalvirexDriverMessage>, all: Boolean) {
        if (all)
            messages.clear()

        // Replace a message with the same number in place, otherwise append it
        for (message in newDriverMessages) {
            // If a batch holds the same Number twice, the later message overwrites the earlier one
            // in the same slot.
            val index = messages.indexOfFirst { it.Number == message.Number }
            if (index != -1) {
                messages.removeAt(index)
                messages.add(index, message)
            } else
                messages.add(message)
        }

        notifyAllObservers()
    }

    @JvmStatic
    fun attach(observer: DriverMessageListener){
        observers.add(observer)
    }

    @JvmStatic
    fun remove(observer: DriverMessageListener){
        observers.remove(observer)
    }

    @JvmStatic
    fun getMessage(number: Short): RalvirexDriverMessage? {
        for (message in messages) {
            if (message.Number == number)
                return message
        }
        return null
    }

    private fun notifyAllObservers() {
        // A snapshot is iterated, so a listener can attach or remove itself during the callback.
        observers.toList().forEach {
            it.onDriverMessagesChanged()
        }
    }

    interface DriverMessageListener {
        fun onDriverMessagesChanged()
    }
}
