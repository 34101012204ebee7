// Stand-in for the CabCard reader SDK core (services.cabcard.CabCard, not served by a registry).
// Talks to the reader over a connector in BER-TLV frames (com.datecs.tlv.BerTlv): sends the start and
// stop commands, and turns what the reader sends back (terminal state, transaction state and info,
// reader info, the receipt) into CabCardEventListener calls.
package services.cabcard;

import com.datecs.tlv.BerTlv;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Collections;

import services.cabcard.connectors.AbstractConnector;
import services.cabcard.states.CabCardInfo;
import services.cabcard.states.CabCardState;
import services.cabcard.states.TransactionInfo;
import services.cabcard.states.TransactionReceipt;
import services.cabcard.states.TransactionState;

public class CabCard implements AbstractConnector.DataListener {
    /** Reader to app: one byte of state or info, or the receipt (a constructed TLV of 22 fields). */
    public static final int TAG_TERMINAL_STATE = 0xDF01;
    public static final int TAG_TRANSACTION_STATE = 0xDF02;
    public static final int TAG_TRANSACTION_INFO = 0xDF03;
    public static final int TAG_TERMINAL_INFO = 0xDF04;
    public static final int TAG_RECEIPT = 0xFF05;
    /** App to reader: start a sale of the amount (minor units, big-endian), stop the transaction. */
    public static final int TAG_START_TRANSACTION = 0xDF10;
    public static final int TAG_STOP_TRANSACTION = 0xDF11;

    private final AbstractConnector connector;
    private final CabCardEventListener listener;

    public CabCard(AbstractConnector connector, CabCardEventListener listener) {
        this.connector = connector;
        this.listener = listener;
        connector.setDataListener(this);
    }

    public void startTransaction(long amount) throws IOException {
        byte[] value = BigInteger.valueOf(amount).toByteArray();
        connector.write(new BerTlv(TAG_START_TRANSACTION, value).toByteArray());
    }

    public void stopTransaction() throws IOException {
        connector.write(new BerTlv(TAG_STOP_TRANSACTION, new byte[0]).toByteArray());
    }

    @Override
    public void onDataReceived(byte[] data) {
        for (BerTlv tlv : BerTlv.createList(data)) {
            switch (tlv.getTag()) {
                case TAG_TERMINAL_STATE:
                    listener.onCabCardStateEventReceived(CabCardState.getFromValue(tlv.getValueInt()));
                    break;
                case TAG_TRANSACTION_STATE:
                    listener.onTransactionStateEventReceived(TransactionState.getFromValue(tlv.getValueInt()));
                    break;
                case TAG_TRANSACTION_INFO:
                    listener.onTransactionInfoEventReceived(TransactionInfo.getFromValue(tlv.getValueInt()));
                    break;
                case TAG_TERMINAL_INFO:
                    listener.onCabCardInfoEventReceived(CabCardInfo.getFromValue(tlv.getValueInt()));
                    break;
                case TAG_RECEIPT:
                    listener.onTransactionCompleteEventReceived(new TransactionReceipt(Collections.singletonList(tlv)));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onDisconnected() {
        listener.onCabCardDisconnected();
    }
}
