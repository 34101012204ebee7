/*
 * Contract for a platform name and an emulator check.
 */
package com.ralvirex.driverapp.businesslogic

interface Platform {
    val name: String
    val checkIfEmulator: Boolean
}
