/*
 * Maps a protocol code byte to a printer protocol; any unlisted code yields EscPos.
 */
package com.ralvirex.driverapp.businesslogic.devicesecurity.models

enum class PrinterProtocol(val byte: Byte) {
    EscPos(0),
    Able(1),
    Woosim(2);

    companion object {
        operator fun get(byte: Byte): PrinterProtocol = entries.find { it.byte == byte } ?: EscPos
    }
}
