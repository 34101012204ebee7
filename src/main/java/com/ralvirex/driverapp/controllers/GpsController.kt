/*
 * Holds the latest GPS state and pushes every value to attached listeners. setState turns null
 * into UNKNOWN and notifies even when the state has not changed.
 */
package com.ralvirex.driverapp.controllers

import com.ralvirex.driverservice.IRalvirexServiceObserver

object GpsController {

    private var currentState: IRalvirexServiceObserver.GpsState = IRalvirexServiceObserver.GpsState.UNKNOWN
    @JvmStatic
    val state: IRalvirexServiceObserver.GpsState get() = currentState
    private val observers = ArrayList<GpsListener>()

    @JvmStatic
    fun setState(state: IRalvirexServiceObserver.GpsState?) {
        currentState = state ?: IRalvirexServiceObserver.GpsState.UNKNOWN

        notifyAllObservers()
    }

    @JvmStatic
    fun attach(observer: GpsListener){
        observers.add(observer)
    }

    @JvmStatic
    fun remove(observer: GpsListener){
        observers.remove(observer)
    }

    private fun notifyAllObservers() {
        // Iterating a copy lets listeners detach while being notified without a concurrent
        // modification error.
        observers.toList().forEach {
            it.onStateChanged(currentState)
        }
    }
    
    interface GpsListener {
        fun onStateChanged(state: IRalvirexServiceObserver.GpsState)
    }
}
