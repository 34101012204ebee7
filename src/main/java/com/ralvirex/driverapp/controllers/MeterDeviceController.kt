/*
 * Turns the device's three OEM hardware keys into meter actions: the left and right keys go to the
 * injected companion broadcast sender, and the middle key is published on a shared flow. Java
 * callers reach the single lazily created instance through the static key hook, which returns
 * whether the key was consumed.
 */
package com.ralvirex.driverapp.controllers

import com.ralvirex.driverapp.meter.MeterCompanionBroadcastSenderService
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class MeterDeviceController : KoinComponent {

    companion object {
        /**
         * Raw key codes compared directly against the event integer; any other code is left for
         * the caller to handle.
         */
        private const val KEYCODE_OEM_LEFT = 290
        private const val KEYCODE_OEM_MIDDLE = 291
        private const val KEYCODE_OEM_RIGHT = 292

        @JvmStatic
        val instance: MeterDeviceController by lazy { MeterDeviceController() }

        /**
         * Static entry point for Java key handling; the first call creates the shared instance.
         */
        @JvmStatic
        fun onStaticKeyEvent(event: Int): Boolean {
            return instance.onKeyEvent(event)
        }
    }

    private val meterCompanionBroadcastSenderService by inject<MeterCompanionBroadcastSenderService>()
    /**
     * Created with no replay and no buffer, so a press is delivered only to collectors active at
     * that moment and is otherwise dropped.
     */
    val meterMiddleButton = MutableSharedFlow<Unit>()

    fun onKeyEvent(event: Int): Boolean {
        when (event) {
            KEYCODE_OEM_LEFT -> {
                meterCompanionBroadcastSenderService.sendLeftButtonPress()
                return true
            }
            KEYCODE_OEM_MIDDLE -> {
                // emit is a suspend call, so it runs in a coroutine and onKeyEvent can still
                // return at once.
                MainScope().launch { meterMiddleButton.emit(Unit) }
                return true
            }
            KEYCODE_OEM_RIGHT -> {
                meterCompanionBroadcastSenderService.sendRightButtonPress()
                return true
            }
            else -> {
                // no op
            }
        }
        // Reached only for unhandled codes, so the caller keeps default key processing.
        return false
    }
}
