/*
 * Runs at app startup through androidx.startup and fills companion fields with the app's files
 * directory path and its private preferences file, which the storage helpers read afterwards.
 */
package com.ralvirex.driverapp.businesslogic.storage

import android.content.Context
import android.content.SharedPreferences

import androidx.startup.Initializer

import com.ralvirex.driverapp.businesslogic.base.utils.AppContext

class SharedPreferencesInitializer : Initializer<SharedPreferences> {

    companion object {
        /**
         * If any code reads these lateinit fields before create runs, it throws
         * UninitializedPropertyAccessException.
         */
        lateinit var preferences: SharedPreferences
        lateinit var basePath: String
    }

    override fun create(context: Context): SharedPreferences {
        basePath = context.filesDir.absolutePath

        AppContext.setUp(context)

        preferences = context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)
        return preferences
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()
}
