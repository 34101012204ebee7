/*
 * Decodes a three-byte status reply into a device state, a transaction state and a transaction
 * info, one byte each in that order. It keeps them in final fields for the getters and toString.
 */
package services.cabcard.states;

public class LastStateAndInfo {
    private final CabCardState mTermState;
    private final TransactionState mTransState;
    private final TransactionInfo mTransInfo;

    public LastStateAndInfo(byte[] lastStateAndInfoValue) {
        // The length is checked before any index is read, so a short array fails here with
        // IllegalArgumentException rather than with an array index error.
        if (lastStateAndInfoValue.length != 3) {
            throw new IllegalArgumentException("Last state and info response sould be exactly 3 bytes, was " + lastStateAndInfoValue.length + " bytes long");
        }
        // Java bytes are signed, so a byte above 0x7F arrives as a negative int that matches no
        // constant, and getFromValue throws. Example: bytes {5, 3, 1} give
        // TERMINAL_READY_FOR_TRANSACTION, WAITING_FOR_CARD_TO_BE_PRESENTED and ENTER_PIN.
        mTermState = CabCardState.getFromValue(lastStateAndInfoValue[0]);
        mTransState = TransactionState.getFromValue(lastStateAndInfoValue[1]);
        mTransInfo = TransactionInfo.getFromValue(lastStateAndInfoValue[2]);
    }

    public CabCardState getTermState() {
        return mTermState;
    }

    public TransactionState getTransState() {
        return mTransState;
    }

    public TransactionInfo getTransInfo() {
        return mTransInfo;
    }

    @Override
    public String toString() {
        String s = "Device state: " + mTermState.toString() + "\n";
        s += "Transaction state: " + mTransState.toString() + "\n";
        s += "Transaction info: " + mTransInfo.toString() + "\n";
        return s;
    }

}
