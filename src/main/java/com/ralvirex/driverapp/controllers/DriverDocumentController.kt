/*
 * Holds driver-document change listeners and calls each when update runs, iterating a copy. A
 * listener attached twice is called twice, and remove drops only one entry.
 */
package com.ralvirex.driverapp.controllers

import kotlin.jvm.JvmStatic

object DriverDocumentController {
    @JvmStatic
    fun attach(observer: DriverDocumentChangeListener) {
        observers.add(observer)
    }

    fun interface DriverDocumentChangeListener {
        fun notifyDriverDocumentChange()
    }

    @JvmStatic
    fun remove(observer: DriverDocumentChangeListener) {
        observers.remove(observer)
    }

    @JvmStatic
    fun update() {
        observers.toList().forEach {
            it.notifyDriverDocumentChange()
        }
    }

    private val observers: MutableList<DriverDocumentChangeListener> = ArrayList()
}
