package com.ralvirex.driverapp.controllers

import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.util.Connection
import com.ralvirex.driverapp.util.DataStore
import java.util.UUID

object ZoneChangeController : WebAPIConnection.CommandListener {
    private var uuid: UUID? = null
    private val observers = mutableListOf<Listener>()

    interface Listener {
        fun onZonesChange()
    }

    @JvmStatic
    fun attach(observer: Listener) {
        observers.add(observer)
    }

    @JvmStatic
    fun remove(observer: Listener) {
        observers.remove(observer)
    }

    /**
     *       This is the entry point.
     */
    @JvmStatic
    fun onZoneChanged() {
        // The old zones are cached and the zone cache cleared even when settings are missing and
        // no reload follows.
        DataStore.addToOldZoneCache()
        DataStore.deleteZonesCache()

        // Configure not done
        if (ApiConfiguration._driverSettings == null)
            // Without driver settings no request is sent, so observers are not notified.
            return

        // Attach before requesting so this listener is registered by the time the response comes
        // back.
        WebAPIConnection.attach(this)
        uuid = WebAPIConnection.getZones(true)
    }

    override fun doAfter(responseObject: WebAPIConnection.ResponseObject): Boolean {
        // Capture only the use case call
        if (responseObject?.uuid == uuid) {
            WebAPIConnection.remove(this)
            // The new zones go to the driver service and the app's zone list, as the start-up's do
            (responseObject.response as? WebAPIConnection.Zones)?.let { Connection.replaceZones(it) }

            // Iterates over a copy so an observer may attach or remove itself during the callback.
            for (observer in observers.toList())
                observer.onZonesChange()

            return true
        }

        return false
    }
}
