/*
 * Broadcasts whether prebook mode has started to each attached PrebookModeChangeListener and keeps
 * no state of its own. The list is copied first so listeners can detach during the callback.
 */
package com.ralvirex.driverapp.controllers

object PrebookModeController {
    private val observers: MutableList<PrebookModeChangeListener> = mutableListOf()

    @JvmStatic
    fun attach(observer: PrebookModeChangeListener) {
        observers.add(observer)
    }

    @JvmStatic
    fun remove(observer: PrebookModeChangeListener) {
        observers.remove(observer)
    }

    fun update(hasStarted: Boolean) {
        observers.toList().forEach { it.notifyPrebookModeChange(hasStarted) }
    }

    interface PrebookModeChangeListener {
        fun notifyPrebookModeChange(hasStarted: Boolean)
    }
}
