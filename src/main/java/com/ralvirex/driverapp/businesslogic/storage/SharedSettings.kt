/*
 * Offers typed get, set, listen and flow calls on the preferences loaded at startup, through the
 * ObservableSettings wrapper that getSettings builds. Each setter removes the key when given null
 * and otherwise writes the value with the matching put call. Getters either take a default or
 * return null when the key is absent. Objects are kept as JSON strings through getSerializable and
 * setSerializable, so they can also be read as plain strings.
 */
package com.ralvirex.driverapp.businesslogic.storage

import com.russhwolf.settings.Settings
import com.russhwolf.settings.SettingsListener
import com.russhwolf.settings.coroutines.getBooleanFlow
import com.russhwolf.settings.coroutines.getFloatFlow
import com.russhwolf.settings.coroutines.getFloatOrNullFlow
import com.russhwolf.settings.coroutines.getIntFlow
import com.russhwolf.settings.coroutines.getIntOrNullFlow
import com.russhwolf.settings.coroutines.getStringFlow
import com.russhwolf.settings.coroutines.getStringOrNullFlow

import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import kotlin.reflect.KClass

object SharedSettings {
    /**
     * A null value removes the key, so a later getInt(key) returns null and getInt(key, 5) returns
     * 5.
     */
    fun setInt(key: String, value: Int?) {
        val preference: Settings = getSettings()
        if (value == null) preference.remove(key)
        else value.let {
            // Stored type is chosen by the declared value type
            val type: KClass<*> = Int::class
            // Because type is fixed to Int::class, only the putInt branch runs and the cast to Int
            // always succeeds.
            when (type) {
                Int::class -> preference.putInt(key, it as Int)
                Long::class -> preference.putLong(key, it as Long)
                String::class -> preference.putString(key, it as String)
                Float::class -> preference.putFloat(key, it as Float)
                Double::class -> preference.putDouble(key, it as Double)
                Boolean::class -> preference.putBoolean(key, it as Boolean)
                else -> throw IllegalArgumentException("Invalid type!")
            }
        }
    }
    fun getInt(key: String, defaultValue: Int): Int =
        getSettings().getInt(key, defaultValue)
    fun getInt(key: String): Int? =
        getSettings().getIntOrNull(key)
    /**
     * The callback gets the new value, or null after the key is removed. Keep the returned
     * SettingsListener so the listener can be deactivated later.
     */
    fun addIntListener(key: String, onChange: (value: Int?) -> Unit): SettingsListener =
        getSettings().addIntOrNullListener(key = key, callback = onChange)
    /**
     * Unlike getIntFlow, this flow emits null while the key is absent instead of a default value.
     */
    fun getNullableIntFlow(key: String): Flow<Int?> =
        getSettings().getIntOrNullFlow(key)
    fun getIntFlow(key: String, defaultValue: Int): Flow<Int> =
        getSettings().getIntFlow(key = key, defaultValue = defaultValue)

    /**
     * An empty string is stored like any other value; only null removes the key.
     */
    fun setString(key: String, value: String?) {
        val preference: Settings = getSettings()
        if (value == null) preference.remove(key)
        else value.let {
            val type: KClass<*> = String::class
            // Because type is String::class, only the putString branch runs.
            when (type) {
                Int::class -> preference.putInt(key, it as Int)
                Long::class -> preference.putLong(key, it as Long)
                String::class -> preference.putString(key, it as String)
                Float::class -> preference.putFloat(key, it as Float)
                Double::class -> preference.putDouble(key, it as Double)
                Boolean::class -> preference.putBoolean(key, it as Boolean)
                else -> throw IllegalArgumentException("Invalid type!")
            }
        }
    }
    fun getString(key: String, default: String): String =
        getSettings().getString(key, default)
    fun getString(key: String): String? =
        getSettings().getStringOrNull(key)
    fun addStringListener(key: String, onChange: (value: String?) -> Unit): SettingsListener =
        getSettings().addStringOrNullListener(key = key, callback = onChange)
    fun getStringFlow(key: String, default: String): Flow<String> =
        getSettings().getStringFlow(key = key, defaultValue = default)
    fun getStringOrNullFlow(key: String): Flow<String?> =
        getSettings().getStringOrNullFlow(key)

    /**
     * Returns null both when the key is absent and when decoding throws, for example when the
     * stored text is not valid JSON for T. Callers cannot tell these two cases apart. The function
     * must be inline and reified so that decodeFromString can find T's serializer.
     */
    inline fun <reified T : Any> getSerializable(key: String): T? {
        return try {
            getSettings().getStringOrNull(key)?.let {
            Json.decodeFromString<T>(it) }
        } catch (e: Exception) {
            return null
        }

    }

    /**
     * T picks the serializer at the call site, so the stored JSON follows the static type argument
     * rather than the runtime class of value.
     */
    inline fun <reified T : Any> setSerializable(key: String, value: T?) {
        val preference: Settings = getSettings()
        val json = if (value != null) {
            Json.encodeToString<T>(value)
        } else {
            null
        }
        // A null value removes the key, so getSerializable returns null afterwards.
        if (json == null) preference.remove(key)
        else json.let {
            // The serialized value is always stored as a string
            val type: KClass<*> = String::class
            when (type) {
                Int::class -> preference.putInt(key, it as Int)
                Long::class -> preference.putLong(key, it as Long)
                String::class -> preference.putString(key, it as String)
                Float::class -> preference.putFloat(key, it as Float)
                Double::class -> preference.putDouble(key, it as Double)
                Boolean::class -> preference.putBoolean(key, it as Boolean)
                else -> throw IllegalArgumentException("Invalid type!")
            }
        }
    }
    /**
     * A null value removes the key, so getBoolean(key) returns null and getBoolean(key, false)
     * returns false.
     */
    fun setBoolean(key: String, value: Boolean?) {
        val preference: Settings = getSettings()
        if (value == null) preference.remove(key)
        else value.let {
            val type: KClass<*> = Boolean::class
            when (type) {
                Int::class -> preference.putInt(key, it as Int)
                Long::class -> preference.putLong(key, it as Long)
                String::class -> preference.putString(key, it as String)
                Float::class -> preference.putFloat(key, it as Float)
                Double::class -> preference.putDouble(key, it as Double)
                Boolean::class -> preference.putBoolean(key, it as Boolean)
                else -> throw IllegalArgumentException("Invalid type!")
            }
        }
    }
    fun getBoolean(key: String, defaultValue: Boolean): Boolean =
        getSettings().getBoolean(key, defaultValue)
    fun getBoolean(key: String): Boolean? =
        getSettings().getBooleanOrNull(key)
    fun addBoolListener(key: String, onChange: (value: Boolean?) -> Unit): SettingsListener =
        getSettings().addBooleanOrNullListener(key = key, callback = onChange)
    fun getBooleanFlow(key: String, defaultValue: Boolean): Flow<Boolean> =
        getSettings().getBooleanFlow(key = key, defaultValue = defaultValue)

    /**
     * A null value removes the key; any other value is written with putFloat.
     */
    fun setFloat(key: String, value: Float?) {
        val preference: Settings = getSettings()
        if (value == null) preference.remove(key)
        else value.let {
            val type: KClass<*> = Float::class
            when (type) {
                Int::class -> preference.putInt(key, it as Int)
                Long::class -> preference.putLong(key, it as Long)
                String::class -> preference.putString(key, it as String)
                Float::class -> preference.putFloat(key, it as Float)
                Double::class -> preference.putDouble(key, it as Double)
                Boolean::class -> preference.putBoolean(key, it as Boolean)
                else -> throw IllegalArgumentException("Invalid type!")
            }
        }
    }
    fun getFloat(key: String, defaultValue: Float): Float =
        getSettings().getFloat(key, defaultValue)
    fun getFloat(key: String): Float? =
        getSettings().getFloatOrNull(key)
    fun addFloatListener(key: String, onChange: (value: Float?) -> Unit): SettingsListener =
        getSettings().addFloatOrNullListener(key = key, callback = onChange)
    fun getNullableFloatFlow(key: String): Flow<Float?> =
        getSettings().getFloatOrNullFlow(key)
    /**
     * The flow emits defaultValue for as long as the key is absent.
     */
    fun getFloatFlow(key: String, defaultValue: Float): Flow<Float> =
        getSettings().getFloatFlow(key = key, defaultValue = defaultValue)

    /**
     * Removes the key whatever type is stored under it. Listeners added through the nullable
     * listener methods then receive null.
     */
    fun remove(key: String): Unit =
        getSettings().remove(key)
}
