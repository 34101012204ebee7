/*
 * Fixed command settings: retry and repeat counts, plus two flags exposed as getters.
 */
package com.ralvirex.driverapp.businesslogic.parameters

object CommandParameters {

    /**
     * The getter runs on each read but always returns true.
     */
    val useCompressedCommands: Boolean
        get() {
            return true
        }
    val fareScreenShowsGratuity: Boolean
        get() {
            return false
        }

    const val REPEAT_TIMEOUT = 15.toByte();

    const val COMMAND_RETRIES: Byte = 3;
    const val SETTINGS_MAP = 0.toByte();
}
