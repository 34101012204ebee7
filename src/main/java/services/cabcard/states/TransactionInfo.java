/*
 * Maps the integer codes 0 to 13 to transaction info messages through getFromValue. Unlike the
 * state enums, it has no getter that returns a constant's code.
 */
package services.cabcard.states;

import java.security.InvalidParameterException;

public enum TransactionInfo {
    NONE(0),
    ENTER_PIN(1),
    WRONG_PIN(2),
    WRONG_PIN_LAST_ATTEMPT(3),
    REMOVE_CARD(4),
    CARD_COLLISION(5),
    TRY_OTHER_CARD(6),
    SEE_PHONE(7),
    TRANSACTION_APPROVED(8),
    TRANSACTION_DECLINED(9),
    ERROR_DURING_PROCESSING(10),
    TRANSACTION_WAS_CANCELLED(11),
    TRY_OTHER_INTERFACE(12),
    TRY_AGAIN(13);

    private int value;

    TransactionInfo(int value) {
        this.value = value;
    }

    /**
     * Scans the constants from last to first for a matching code. For example, getFromValue(8)
     * returns TRANSACTION_APPROVED, while 14 or a negative code throws InvalidParameterException.
     */
    public static TransactionInfo getFromValue(int position) {
        TransactionInfo info;
        TransactionInfo[] values = TransactionInfo.values();
        for (int i = values.length - 1; i >= 0; --i) {
            info = values[i];
            if (info.value == position) {
                return info;
            }
        }
        throw new InvalidParameterException("No TransactionInfo exists with value: " + position);
    }
}
