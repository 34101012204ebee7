/*
 * Holds one Platform from getPlatform and forwards thread-id and emulator queries.
 */
package com.ralvirex.driverapp.businesslogic

object PlatformDetails {

    private val platform = getPlatform()

    fun getThreadId() = com.ralvirex.driverapp.businesslogic.getThreadId()

    @JvmStatic
    fun isEmulator() = platform.checkIfEmulator
}
