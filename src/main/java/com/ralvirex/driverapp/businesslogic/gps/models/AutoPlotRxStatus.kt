/*
 * Status codes written as the 2-byte position rx status field.
 */
package com.ralvirex.driverapp.businesslogic.gps.models

enum class AutoPlotRxStatus(val value: Int) {
    AntennaDisconnected(0x0004),
    NoFix(0x6000),
    EstimatedFix(0xA000),
    TwoDimensional(0xC000),
    ThreeDimensional(0xE000),
}
