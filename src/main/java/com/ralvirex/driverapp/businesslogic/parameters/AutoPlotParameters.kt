/*
 * Holds the auto-plot settings: a retry count for messages and a mode enum whose byte codes
 * combine distance (1), time (2) and proximity (4) as bits.
 */
package com.ralvirex.driverapp.businesslogic.parameters

object AutoPlotParameters {

    const val MESSAGE_RETRIES: Byte = 2;

    enum class AutoPlotModeType(val value: Byte) {
        Off(0),
        Distance(1),
        Time(2),
        DistanceAndTime(3),
        Proximity(4),
        DistanceAndProximity(5),
        TimeAndProximity(6),
        DistanceTimeAndProximity(7);

        // Mode values are bit flags, so a combined mode contains each of its parts
        operator fun contains(proximity: AutoPlotModeType): Boolean {
            // Example: Time (2) in DistanceAndTime (3) gives 2 and 3 = 2, so true; Off (0) is
            // contained in no mode.
            return (proximity.value.toInt() and value.toInt()) != 0;
        }

        companion object {
            /**
             * Scans all modes in order; any code outside 0 to 7 yields null.
             */
            fun valueOf(code: Byte): AutoPlotModeType? {
                for (i in values()) {
                    if (i.value == code) {
                        return i;
                    }
                }
                return null;
            }
        }
    }
}
