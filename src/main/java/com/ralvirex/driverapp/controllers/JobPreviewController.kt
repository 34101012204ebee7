/*
 * Announces newly pre-allocated jobs: update clears the job preview cache, plays the preview
 * sound, then calls each attached listener on the caller's thread.
 */
package com.ralvirex.driverapp.controllers

import com.ralvirex.driverapp.util.DataStore

/**
 * Observable that notifies listeners about new pre-allocated jobs.
 */
object JobPreviewController {

    private val observers: MutableList<Listener> = mutableListOf()

    @JvmStatic
    fun attach(observer: Listener) {
        observers.add(observer)
    }

    @JvmStatic
    fun remove(observer: Listener) {
        observers.remove(observer)
    }

    @JvmStatic
    fun update() {
        DataStore.invalidateJobPreviewCache()
        SoundController.playSound(SoundController.SoundType.JOB_PREVIEW)
        // Iterating a copy lets a listener attach or remove itself during the callback without
        // breaking the loop.
        observers.toList().forEach {  listener ->
            listener.notifyNewPreAllocatedJob()
        }
    }

    interface Listener {
        fun notifyNewPreAllocatedJob()
    }
}
