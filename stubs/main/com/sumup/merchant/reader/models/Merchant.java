// Stand-in for the SumUp merchant SDK (com.sumup:merchant-sdk, not served by Maven Central): the
// logged-in merchant account and the currency it takes payments in.
package com.sumup.merchant.reader.models;

import com.sumup.merchant.reader.api.SumUpPayment;

public class Merchant {
    private final String merchantCode;
    private final SumUpPayment.Currency currency;

    public Merchant(String merchantCode, SumUpPayment.Currency currency) {
        this.merchantCode = merchantCode;
        this.currency = currency;
    }

    public SumUpPayment.Currency getCurrency() { return currency; }
}
