/*
 * Keeps the latest GPRS connection state in a singleton and pushes each change to attached
 * listeners; setState stores the value, then calls every listener synchronously on the caller's
 * thread.
 */
package com.ralvirex.driverapp.controllers

import com.ralvirex.driverservice.IRalvirexServiceObserver.GprsConnectionState

/**
 * Observable that notifies listeners about changes of the GPRS connection state.
 */
object GprsController {

    private val observers: MutableList<GprsListener> = mutableListOf()

    var state: GprsConnectionState = GprsConnectionState.OFF
        private set

    @JvmStatic
    fun setState(state: GprsConnectionState?) {
        // A null state is stored as OFF, so state is never null.
        this.state = state ?: GprsConnectionState.OFF
        notifyAllObservers()
    }

    fun attach(observer: GprsListener) {
        observers.add(observer)
    }

    fun remove(observer: GprsListener) {
        observers.remove(observer)
    }

    private fun notifyAllObservers() {
        observers.toList().forEach { observer -> observer.onGprsStateChanged(state) }
    }

    interface GprsListener {
        fun onGprsStateChanged(state: GprsConnectionState?)
    }
}
