/*
 * Keeps UUIDs in memory, keyed by a class name plus a caller string, so the same key string under
 * different classes stays separate.
 */
package com.ralvirex.driverapp.util

import java.util.HashMap
import java.util.UUID

object UUIDStore {

    private val uuidMap = HashMap<String, UUID>()

    @JvmStatic
    fun getUUID(aClass: Class<*>, uuidKey: String): UUID? {

        return uuidMap[getKey(aClass, uuidKey)]

    }
    @JvmStatic
    fun addUUID(aClass: Class<*>, uuidKey: String, uuid: UUID?) {

        // A null uuid is ignored, so it never clears an earlier entry.
        if (uuid != null) uuidMap.put(getKey(aClass, uuidKey), uuid)

    }

    private fun getKey(aClass: Class<*>, uuidKey: String): String {

        // For example, class com.a.B with key "x" gives "com.a.B:x".
        return aClass.name + ":" + uuidKey

    }
}
