/*
 * Maps the integer codes 3 to 13 to device states and back. getPosition returns a constant's code,
 * and getFromValue finds the constant holding a code.
 */
package services.cabcard.states;

import java.security.InvalidParameterException;

public enum CabCardState {
    TERMINAL_INIT(3),
    CONNECTING_TO_INTERNET(4),
    TERMINAL_READY_FOR_TRANSACTION(5),
    IN_MENU(6),
    CHECKING_FOR_UPDATES(7),
    UPDATING_TIME(8),
    TERMINAL_INIT_HAS_FAILED(9),
    RECONNECTING_TO_INTERNET(10),
    MAKING_TEST_CONNECTION(11),
    REMOTE_UPDATE(12),
    MANUAL_RECONNECTION_REQUIRED(13);

    private int value;

    CabCardState(int value) {
        this.value = value;
    }

    public int getPosition() {
        return value;
    }

    /**
     * Runs a linear scan from the last constant down. For example, getFromValue(5) returns
     * TERMINAL_READY_FOR_TRANSACTION, while any code outside 3..13, such as 0 or 2, ends in
     * InvalidParameterException.
     */
    public static CabCardState getFromValue(int position) {
        CabCardState state;
        CabCardState[] values = CabCardState.values();
        for (int i = values.length - 1; i >= 0; --i) {
            state = values[i];
            if (state.value == position) {
                return state;
            }
        }
        throw new InvalidParameterException("No TerminalState exists with value: " + position);
    }
}
