/*
 * Keeps a list of document-change listeners and calls each one when update runs, iterating a copy
 * so listeners may remove themselves during notification.
 */
package com.ralvirex.driverapp.controllers

import kotlin.jvm.JvmStatic

object DocumentController {
    fun interface DocumentChangeListener {
        fun notifyDocumentChange()
    }

    @JvmStatic
    fun attach(observer: DocumentChangeListener) {
        observers.add(observer)
    }

    @JvmStatic
    fun remove(observer: DocumentChangeListener) {
        observers.remove(observer)
    }

    @JvmStatic
    fun update() {
        observers.toList().forEach {
            it.notifyDocumentChange()
        }
    }

    private val observers: MutableList<DocumentChangeListener> = ArrayList()
}
