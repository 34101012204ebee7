/*
 * Meter settings. meterType is the single source for every "using" check: it is overridden by
 * DeviceSecurityController when allowed and is otherwise Default. The other flags classify that
 * byte into GPS, pulse or fare-calculator groups.
 */
package com.ralvirex.driverapp.businesslogic.parameters

import com.ralvirex.driverapp.businesslogic.devicesecurity.controllers.DeviceSecurityController

object MeterParameters {
    enum class MeterType(val value: Byte) {
        Default(0),

        F1(1),

        Gps(2),

        Pulse(3),

        Novax(4),

        Epsilon(5),

        NovaxStoredEvents(6),

        EpsilonDisplay(7),

        DefaultWithGpsDist(8),

        Elektronica505K(9),

        Nitax57(10),

        Microtax06(11),

        GpsPrivateHire(12),

        GpsAndDefault(13),

        MiniTax(14),

        MiniTaxAlternate(15),

        Taxitronic(16),

        Cygnus(17),

        GpsFareCalculator(18),

        Emta(19),

        Nitax57Heartbeat(20),

        F1MdtExtras(21),

        GhostGps(22),

        GhostPulse(23),

        Pulsar(24),

        Centrodyne(25),

        Proxy(26),

        Cabcharge(27),

        NoMeter(100),
    }

    /**
     * Bit mask of options; 8 is binary 1000.
     */
    private const val meterOptions = 8.toByte()
    /**
     * Compares the raw byte, so only code 18 counts.
     */
    val usingFareCalculator: Boolean
        get() {
            return meterType == MeterType.GpsFareCalculator.value
        }

    /**
     * True if the byte falls into any of the three groups: GPS, pulse or fare calculator.
     */
    val usingMeterOrFareCalculator: Boolean
        get() {
            return usingGpsMeter || usingPulseMeter || usingFareCalculator
        }

    /**
     * Reads meterType once, so the four comparisons share the same value. The matching codes are
     * 2, 12, 13 and 22.
     */
    val usingGpsMeter: Boolean
        get() {
            val iMeterType: Byte = meterType
            return iMeterType == MeterType.Gps.value || iMeterType == MeterType.GpsPrivateHire.value || iMeterType == MeterType.GpsAndDefault.value || iMeterType == MeterType.GhostGps.value
        }

    val usingPulseMeter: Boolean
        get() {
            // Matches codes 3 and 23.
            return meterType == MeterType.Pulse.value || meterType == MeterType.GhostPulse.value
        }

    /**
     * Without the override, this is always 0, so every "using" check is false.
     */
    val meterType: Byte
        get() {
            return if (DeviceSecurityController.overrideVehicleParameters) DeviceSecurityController.meterType else MeterType.Default.value
        }

    /**
     * Tests bit 0x01; with meterOptions 8, 8 and 1 = 0, so this is false.
     */
    val enableMeterOnStatus: Boolean
        get() {
            return (meterOptions.toInt() and 0x01) != 0
        }
}
