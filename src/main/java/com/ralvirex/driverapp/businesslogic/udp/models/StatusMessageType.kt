/*
 * Maps a numeric status message type to its enum entry, falling back to Normal for unknown values.
 */
package com.ralvirex.driverapp.businesslogic.udp.models

enum class StatusMessageType(val value: Int) {
    Normal(0),
    New(1),
    Short(2),
    Extended(3);

    companion object {
        fun find(value: Int): StatusMessageType {
            return values().firstOrNull { it.value == value } ?: Normal
        }
    }
}
