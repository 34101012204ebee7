// Stand-in for the SumUp merchant SDK (com.sumup:merchant-sdk, not served by Maven Central): the login
// request the login screen is opened with (the app's affiliate key).
package com.sumup.merchant.reader.api;

public class SumUpLogin {
    private final String affiliateKey;

    private SumUpLogin(String affiliateKey) {
        this.affiliateKey = affiliateKey;
    }

    public String getAffiliateKey() {
        return affiliateKey;
    }

    public static Builder builder(String affiliateKey) {
        return new Builder(affiliateKey);
    }

    public static class Builder {
        private final String affiliateKey;

        Builder(String affiliateKey) {
            this.affiliateKey = affiliateKey;
        }

        public SumUpLogin build() {
            return new SumUpLogin(affiliateKey);
        }
    }
}
