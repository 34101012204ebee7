// Stand-in for a CabCard card reader (the device at the other end of the services.cabcard connectors;
// no radio or reader is here). A run registers one under a Bluetooth address; a connector to that
// address reaches it. It answers the SDK's BER-TLV commands as a reader does: ready after connect,
// waits for a card on a start command, cancels on a stop command; a run presents a card (approved or
// declined), and the reader sends the receipt built from the amount it was sent and the card.
package services.cabcard.connectors;

import com.datecs.tlv.BerTlv;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import services.cabcard.CabCard;
import services.cabcard.states.CabCardState;
import services.cabcard.states.TransactionState;

public class CabCardTerminal {
    private static final Map<String, CabCardTerminal> TERMINALS = new ConcurrentHashMap<>();

    private final String address;
    private final int currencyCode;
    private volatile AbstractConnector connector;
    private Long pendingAmount;
    private long transactionNumber;

    private CabCardTerminal(String address, int currencyCode) {
        this.address = address;
        this.currencyCode = currencyCode;
    }

    /** A reader at the address taking payments in the ISO 4217 numeric currency (826 = GBP). */
    public static CabCardTerminal install(String address, int currencyCode) {
        CabCardTerminal terminal = new CabCardTerminal(address, currencyCode);
        TERMINALS.put(address, terminal);
        return terminal;
    }

    public static void uninstall(String address) {
        CabCardTerminal terminal = TERMINALS.remove(address);
        if (terminal != null) terminal.disconnect();
    }

    static CabCardTerminal find(String address) {
        return address == null ? null : TERMINALS.get(address);
    }

    public boolean isConnected() {
        return connector != null;
    }

    /** The amount of the sale waiting for a card, or null. */
    public synchronized Long getPendingAmount() {
        return pendingAmount;
    }

    void attach(AbstractConnector c) {
        connector = c;
        send(CabCard.TAG_TERMINAL_STATE, CabCardState.TERMINAL_INIT.getPosition());
        send(CabCard.TAG_TERMINAL_STATE, CabCardState.TERMINAL_READY_FOR_TRANSACTION.getPosition());
    }

    void detach(AbstractConnector c) {
        if (connector == c) connector = null;
    }

    void onCommand(byte[] data) {
        for (BerTlv command : BerTlv.createList(data)) {
            if (command.getTag() == CabCard.TAG_START_TRANSACTION) {
                synchronized (this) {
                    pendingAmount = new BigInteger(1, command.getValue()).longValue();
                }
                send(CabCard.TAG_TRANSACTION_STATE, TransactionState.AMOUNT_CONFIRMATION.ordinal());
                send(CabCard.TAG_TRANSACTION_STATE, TransactionState.WAITING_FOR_CARD_TO_BE_PRESENTED.ordinal());
            } else if (command.getTag() == CabCard.TAG_STOP_TRANSACTION) {
                boolean open;
                synchronized (this) {
                    open = pendingAmount != null;
                    pendingAmount = null;
                }
                if (open) send(CabCard.TAG_TRANSACTION_STATE, TransactionState.TRANSACTION_CANCELLATION.ordinal());
            }
        }
    }

    /**
     * A card is tapped for the waiting sale: the reader goes online and sends the receipt, action code
     * 0 when the issuer approves, 05 (do not honour) when it declines.
     */
    public void presentCard(String pan, boolean approved) {
        long amount;
        long number;
        synchronized (this) {
            if (pendingAmount == null) throw new IllegalStateException("No sale is waiting for a card");
            amount = pendingAmount;
            pendingAmount = null;
            number = ++transactionNumber;
        }
        send(CabCard.TAG_TRANSACTION_STATE, TransactionState.ONLINE_AUTHORIZATION.ordinal());
        send(CabCard.TAG_TRANSACTION_STATE, TransactionState.TRANSACTION_PROCESSING.ordinal());
        String rrn = String.format(Locale.UK, "%012d", number);
        String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.UK).format(new Date());
        byte[][] fields = {
                number(approved ? 0 : 5),
                text(approved ? String.format(Locale.UK, "%06d", number) : ""),
                number(1),
                number(number),
                text(""),
                text(String.valueOf(number)),
                text("CONTACTLESS"),
                text("NO CVM"),
                text(rrn),
                number(pan.length()),
                text(pan.substring(0, Math.min(6, pan.length()))),
                text(pan.substring(Math.max(0, pan.length() - 4))),
                number(currencyCode),
                text(time),
                number(amount),
                number(amount),
                number(0),
                number(0),
                number(0x01),
                number(address.hashCode() & 0x7FFFFFFF),
                text("CABCARD"),
                number(1),
        };
        ByteArrayOutputStream receipt = new ByteArrayOutputStream();
        for (int i = 0; i < fields.length; i++) {
            byte[] tlv = new BerTlv(0x80 + i, fields[i]).toByteArray();
            receipt.write(tlv, 0, tlv.length);
        }
        deliver(new BerTlv(CabCard.TAG_RECEIPT, receipt.toByteArray()).toByteArray());
    }

    /** The link drops (reader switched off or out of range). */
    public void disconnect() {
        AbstractConnector c = connector;
        connector = null;
        if (c != null) c.linkLost();
    }

    /** One-byte state or info; TransactionState values equal their ordinals (0 to 9). */
    private void send(int tag, int value) {
        deliver(new BerTlv(tag, new byte[]{(byte) value}).toByteArray());
    }

    private void deliver(byte[] frame) {
        AbstractConnector c = connector;
        if (c != null) c.receive(frame);
    }

    private static byte[] number(long value) {
        return BigInteger.valueOf(value).toByteArray();
    }

    private static byte[] text(String value) {
        return value.getBytes(StandardCharsets.ISO_8859_1);
    }
}
