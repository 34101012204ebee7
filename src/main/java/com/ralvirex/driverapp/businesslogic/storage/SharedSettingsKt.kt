/*
 * Top-level helpers built on the fields of SharedPreferencesInitializer. The delegate value is
 * captured when this file class first loads, so the initializer must have run by then.
 */
@file:JvmName("SharedSettingsKt")

package com.ralvirex.driverapp.businesslogic.storage

import android.content.SharedPreferences

import com.russhwolf.settings.ObservableSettings
import com.russhwolf.settings.SharedPreferencesSettings

private val delegate = SharedPreferencesInitializer.preferences

fun getDelegate(): SharedPreferences = delegate

fun getSettings(): ObservableSettings = SharedPreferencesSettings(delegate)

fun SharedSettings.getStringSet(key: String): Set<String>? =
    delegate.getStringSet(key, null)

fun SharedSettings.setStringSet(key: String, value: Set<String>?) {
    // apply() writes asynchronously, and passing a null set removes the key.
    delegate.edit().putStringSet(key, value).apply()
}

fun getBaseDirectory(): String = SharedPreferencesInitializer.basePath
