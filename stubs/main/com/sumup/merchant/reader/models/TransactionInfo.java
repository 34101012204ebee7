// Stand-in for the SumUp merchant SDK (com.sumup:merchant-sdk, not served by Maven Central): the
// transaction details a checkout returns under the "tx-info" extra (code, tip, card).
package com.sumup.merchant.reader.models;

import android.os.Parcel;
import android.os.Parcelable;

public class TransactionInfo implements Parcelable {
    public String mTransactionCode;
    private final Double tipAmount;
    private final Card card;

    public TransactionInfo(String transactionCode, Double tipAmount, Card card) {
        this.mTransactionCode = transactionCode;
        this.tipAmount = tipAmount;
        this.card = card;
    }

    public Double getTipAmount() { return tipAmount; }
    public Card getCard() { return card; }

    public static class Card {
        private final String last4Digits;
        private final String type;

        public Card(String last4Digits, String type) {
            this.last4Digits = last4Digits;
            this.type = type;
        }

        public String getLast4Digits() { return last4Digits; }
        public String getType() { return type; }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mTransactionCode);
        out.writeDouble(tipAmount);
        out.writeString(card.last4Digits);
        out.writeString(card.type);
    }

    public static final Creator<TransactionInfo> CREATOR = new Creator<TransactionInfo>() {
        @Override
        public TransactionInfo createFromParcel(Parcel in) {
            String code = in.readString();
            double tip = in.readDouble();
            return new TransactionInfo(code, tip, new Card(in.readString(), in.readString()));
        }

        @Override
        public TransactionInfo[] newArray(int size) {
            return new TransactionInfo[size];
        }
    };
}
