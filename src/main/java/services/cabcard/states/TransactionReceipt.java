/*
 * Holds the fields of a finished card transaction, decoded once in the constructor from BER-TLV
 * data. The constructor hands the list to parseData, which uses only the first element and parses
 * its value as a nested TLV list. Fields are then taken by position 0 to 21, so their order in
 * that inner list is what gives each one its meaning. Numbers come from the library's getValueInt
 * or from parseUnsignedInt, and the type code is turned into text by parseTransactionType. The
 * getters and toString only read the stored values.
 */
package services.cabcard.states;

import com.datecs.tlv.BerTlv;

import java.math.BigInteger;
import java.util.List;

public class TransactionReceipt {
    private long mActionCode;
    private String mAuthCode;
    private long mBatchNumber;
    private long mTransactionNumber;
    private String mReceiptURI;
    private String mReceiptId;
    private String mActiveInterface;
    private String mCVM;
    private String mRRN;
    private long mPANLength;
    private String mPANFirst6Digits;
    private String mPANLast4Digits;
    private long mCurrencyCode;
    private String mTransactionTime;
    private long mTotalAmount;
    private long mSaleAmount;
    private long mGratuityAmount;
    private long mCommissionAmount;
    private String mTransactionType;
    private long mTerminalSerialNumber;
    private String mMerchantId;
    private long mTerminalId;

    public TransactionReceipt(List<BerTlv> fieldsList) {
        parseData(fieldsList);
    }

    /**
     * Reads the TLV value at the given index as a big-endian unsigned number. Signum 1 keeps a
     * leading byte such as 0xFF positive, so bytes FF FF give 65535 rather than -1. longValue
     * keeps only the low 64 bits, so a value longer than eight bytes loses its high part.
     */
    private long parseUnsignedInt(List<BerTlv> tlvs, int position) {
        BerTlv sourceTlv = tlvs.get(position);
        BigInteger bi = new BigInteger(1, sourceTlv.getValue());
        return bi.longValue();
    }

    private String parseTransactionType(BerTlv tlv) {
        // Unlike parseUnsignedInt, this BigInteger is signed, so a single byte 0x81 becomes -127
        // and falls to the default branch. The int cast also drops any bits above 32.
        int type = (int) new BigInteger(tlv.getValue()).longValue();
        // Only codes 0, 1, 3 and 5 have labels; any other code, such as 2 or 4, produces the
        // Unknown text.
        switch (type) {
            case 0x00:
                return "Transaction processed offline";
            case 0x01:
                return "Capture";
            case 0x03:
                return "Refund";
            case 0x05:
                return "Pre-Authorization";
            default:
                return "Unknown Transaction Type: " + tlv.getValueInt();
        }
    }

    private void parseData(List<BerTlv> tlvs) {
        // Only element 0 of the outer list is used, and its value is itself a TLV sequence holding
        // the receipt fields. An inner list with fewer than 22 fields makes a later get throw
        // IndexOutOfBoundsException, and any fields beyond index 21 are ignored.
        List<BerTlv> fields = BerTlv.createList(tlvs.get(0).getValue());
        // Indexes 0, 2, 9 and 12 go through the library's getValueInt. The other numeric fields go
        // through parseUnsignedInt, which keeps values with a set high bit positive.
        mActionCode = fields.get(0).getValueInt();
        mAuthCode = fields.get(1).getValueString();
        mBatchNumber = fields.get(2).getValueInt();
        mTransactionNumber = parseUnsignedInt(fields, 3);
        mReceiptURI = fields.get(4).getValueString();
        mReceiptId = fields.get(5).getValueString();
        mActiveInterface = fields.get(6).getValueString();
        mCVM = fields.get(7).getValueString();
        mRRN = fields.get(8).getValueString();
        mPANLength = fields.get(9).getValueInt();
        mPANFirst6Digits = fields.get(10).getValueString();
        mPANLast4Digits = fields.get(11).getValueString();
        mCurrencyCode = fields.get(12).getValueInt();
        mTransactionTime = fields.get(13).getValueString();
        mTotalAmount = parseUnsignedInt(fields, 14);
        mSaleAmount = parseUnsignedInt(fields, 15);
        mGratuityAmount = parseUnsignedInt(fields, 16);
        mCommissionAmount = parseUnsignedInt(fields, 17);
        mTransactionType = parseTransactionType(fields.get(18));
        mTerminalSerialNumber = parseUnsignedInt(fields, 19);
        mMerchantId = fields.get(20).getValueString();
        mTerminalId = parseUnsignedInt(fields, 21);
    }

    public long getActionCode() {
        return mActionCode;
    }

    public String getAuthCode() {
        return mAuthCode;
    }

    public long getBatchNumber() {
        return mBatchNumber;
    }

    public long getTransactionNumber() {
        return mTransactionNumber;
    }

    public String getReceiptURI() {
        return mReceiptURI;
    }

    public String getReceiptId() {
        return mReceiptId;
    }

    public String getActiveInterface() {
        return mActiveInterface;
    }

    public String getCVM() {
        return mCVM;
    }

    public String getRRN() {
        return mRRN;
    }

    public long getPANLength() {
        return mPANLength;
    }

    public String getPANFirst6Digits() {
        return mPANFirst6Digits;
    }

    public String getPANLast4Digits() {
        return mPANLast4Digits;
    }

    public long getCurrencyCode() {
        return mCurrencyCode;
    }

    public String getTransactionTime() {
        return mTransactionTime;
    }

    public long getTotalAmount() {
        return mTotalAmount;
    }

    public long getSaleAmount() {
        return mSaleAmount;
    }

    public long getGratuityAmount() {
        return mGratuityAmount;
    }

    public long getCommissionAmount() {
        return mCommissionAmount;
    }

    public String getTransactionType() {
        return mTransactionType;
    }

    public long getTerminalSerialNumber() {
        return mTerminalSerialNumber;
    }

    public String getMerchantId() {
        return mMerchantId;
    }

    public long getTerminalId() {
        return mTerminalId;
    }

    /**
     * Prints every field on its own line, in the same order parseData reads them, including the
     * stored first six and last four PAN digits.
     */
    @Override
    public String toString() {
        String s = "Receipt:\n";
        s += String.format("Action Code: %s\n", getActionCode());
        s += String.format("Auth Code: %s\n", getAuthCode());
        s += String.format("Batch Number: %s\n", getBatchNumber());
        s += String.format("Transaction Number: %s\n", getTransactionNumber());
        s += String.format("Receipt URI: %s\n", getReceiptURI());
        s += String.format("Receipt Id: %s\n", getReceiptId());
        s += String.format("Active Interface: %s\n", getActiveInterface());
        s += String.format("CVM: %s\n", getCVM());
        s += String.format("RRN: %s\n", getRRN());
        s += String.format("PAN Length: %s\n", getPANLength());
        s += String.format("PAN First 6 digits: %s\n", getPANFirst6Digits());
        s += String.format("PAN Last 4 digits: %s\n", getPANLast4Digits());
        s += String.format("Currency Code: %s\n", getCurrencyCode());
        s += String.format("Transaction Time: %s\n", getTransactionTime());
        s += String.format("Total Amount: %s\n", getTotalAmount());
        s += String.format("Sale Amount: %s\n", getSaleAmount());
        s += String.format("Gratuity Amount: %s\n", getGratuityAmount());
        s += String.format("Commission Amount: %s\n", getCommissionAmount());
        s += String.format("Transaction Type: %s\n", getTransactionType());
        s += String.format("Terminal Serial No: %s\n", getTerminalSerialNumber());
        s += String.format("Merchant ID: %s\n", getMerchantId());
        s += String.format("Terminal ID: %s\n", getTerminalId());
        return s;
    }
}
