/*
 * Maps the integer codes 0 to 9 to the steps of a transaction through getFromValue.
 * LastStateAndInfo uses it to decode the second byte of its status reply.
 */
package services.cabcard.states;

import java.security.InvalidParameterException;

public enum TransactionState {
    NONE(0),
    GRATUITY_ENTRY(1),
    AMOUNT_CONFIRMATION(2),
    WAITING_FOR_CARD_TO_BE_PRESENTED(3),
    ONLINE_AUTHORIZATION(4),
    TRANSACTION_FINALIZATION(5),
    TRANSACTION_PROCESSING(6),
    APPLICATION_SELECTON(7),
    PIN_ENTRY(8),
    TRANSACTION_CANCELLATION(9);

    private int value;

    TransactionState(int value) {
        this.value = value;
    }

    /**
     * Scans the constants from last to first for a matching code. For example, getFromValue(3)
     * returns WAITING_FOR_CARD_TO_BE_PRESENTED, while 10 or a negative code throws
     * InvalidParameterException.
     */
    public static TransactionState getFromValue(int position) {
        TransactionState state;
        TransactionState[] values = TransactionState.values();
        for (int i = values.length - 1; i >= 0; --i) {
            state = values[i];
            if (state.value == position) {
                return state;
            }
        }
        throw new InvalidParameterException("No TransactionState exists with value: " + position);
    }
}
