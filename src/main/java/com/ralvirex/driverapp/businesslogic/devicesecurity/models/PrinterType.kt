/*
 * Maps a printer type code byte to a PrinterType; any unlisted code yields None.
 */
package com.ralvirex.driverapp.businesslogic.devicesecurity.models

enum class PrinterType(val byte: Byte) {
    None(0),
    SerialPrinter(1),
    ExternalCardPrinter(2),
    SerialPrinterNoHandshaking(3),
    ExternalMeterPrinter(4);

    companion object {
        fun get(byte: Byte): PrinterType = entries.find { it.byte == byte } ?: None
    }
}
