package com.ralvirex.driverapp.businesslogic.base.utils

import android.app.Application
import android.content.Context

/**
 * Class providing application context to any class able to use appcontext
 */
object AppContext {
    private lateinit var application: Application

    /**
     * Throws ClassCastException unless the context passed is the Application itself.
     */
    fun setUp(context: Context) =
        with(context) { application = this as Application }

    /**
     * Calls made before setUp throw.
     */
    @Throws(Exception::class)
    fun get(): Context =
        if (::application.isInitialized) {
            application.applicationContext
        } else {
            throw Exception("Application context isn't initialized")
        }
}
