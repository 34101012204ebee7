/*
 * Maps the integer codes 1 and 2 to the enum's two info flags and back. getFromValue scans the
 * constants from last to first and throws InvalidParameterException when none carries the code.
 */
package services.cabcard.states;

import java.security.InvalidParameterException;

public enum CabCardInfo {
    UPDATES_ARE_AVAILABLE(1),
    LOW_BATTERY(2);

    private int value;

    CabCardInfo(int value) {
        this.value = value;
    }

    /**
     * Returns the assigned code, not the ordinal: UPDATES_ARE_AVAILABLE gives 1, while its ordinal
     * is 0.
     */
    public int getPosition() {
        return value;
    }

    public static CabCardInfo getFromValue(int position) {
        CabCardInfo info;
        CabCardInfo[] values = CabCardInfo.values();
        for (int i = values.length - 1; i >= 0; --i) {
            info = values[i];
            if (info.value == position) {
                return info;
            }
        }
        throw new InvalidParameterException("No TerminalInfo exists with value: " + position);
    }
}
