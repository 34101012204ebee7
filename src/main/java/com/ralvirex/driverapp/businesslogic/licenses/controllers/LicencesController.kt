/*
 * Publishes start-denied events, each a vehicle id paired with a reason code, through a shared
 * flow; with no replay, events emitted while nobody collects are lost.
 */
package com.ralvirex.driverapp.businesslogic.licenses.controllers

import com.ralvirex.driverapp.businesslogic.gps.utils.CoroutinesUtility
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

object LicencesController {

    val startDeniedFlow = MutableSharedFlow<Pair<Long, Long>>()

    fun onStartDenied(vehicleId: Long, reason: Long) {
        // Emitting in a new IO coroutine lets callers return without suspending.
        CoroutinesUtility.IOScope().launch {
            startDeniedFlow.emit(value = vehicleId to reason)
        }
    }
}
