// Stand-in for the SumUp merchant SDK (com.sumup:merchant-sdk, not served by Maven Central): the
// checkout request (currency, total, tip or tip on the reader, the app's own transaction id).
package com.sumup.merchant.reader.api;

import java.math.BigDecimal;

public class SumUpPayment {
    public enum Currency { EUR, GBP, USD, CHF, PLN, SEK, DKK, NOK, BRL, CLP, COP, BGN, CZK, HUF, RON }

    private final Currency currency;
    private final BigDecimal total;
    private final BigDecimal tip;
    private final boolean tipOnCardReader;
    private final String foreignTransactionId;
    private final boolean skipSuccessScreen;

    private SumUpPayment(Builder builder) {
        currency = builder.currency;
        total = builder.total;
        tip = builder.tip;
        tipOnCardReader = builder.tipOnCardReader;
        foreignTransactionId = builder.foreignTransactionId;
        skipSuccessScreen = builder.skipSuccessScreen;
    }

    public Currency getCurrency() { return currency; }
    public BigDecimal getTotal() { return total; }
    public boolean isTipOnCardReader() { return tipOnCardReader; }
    public String getForeignTransactionId() { return foreignTransactionId; }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Currency currency;
        private BigDecimal total;
        private BigDecimal tip;
        private boolean tipOnCardReader;
        private String foreignTransactionId;
        private boolean skipSuccessScreen;

        public Builder currency(Currency currency) { this.currency = currency; return this; }
        public Builder total(BigDecimal total) { this.total = total; return this; }
        public Builder tip(BigDecimal tip) { this.tip = tip; return this; }
        public Builder tipOnCardReader() { this.tipOnCardReader = true; return this; }
        public Builder foreignTransactionId(String id) { this.foreignTransactionId = id; return this; }
        /**
         * This stub only records it, and SumUpAPI.checkout never passes it on, so no screen is
         * skipped; the SDK instead ends the checkout without showing its success screen.
         */
        public Builder skipSuccessScreen() { this.skipSuccessScreen = true; return this; }

        public SumUpPayment build() {
            return new SumUpPayment(this);
        }
    }
}
