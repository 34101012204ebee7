// Stand-in for the SumUp merchant SDK (com.sumup:merchant-sdk, not served by Maven Central): the login
// request the login screen is opened with (the app's affiliate key, and an access token when the app has one).
package com.sumup.merchant.reader.api;

public class SumUpLogin {
    private final String affiliateKey;
    private final String accessToken;

    private SumUpLogin(String affiliateKey, String accessToken) {
        this.affiliateKey = affiliateKey;
        this.accessToken = accessToken;
    }

    public String getAffiliateKey() {
        return affiliateKey;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public static Builder builder(String affiliateKey) {
        return new Builder(affiliateKey);
    }

    public static class Builder {
        private final String affiliateKey;
        private String accessToken;

        Builder(String affiliateKey) {
            this.affiliateKey = affiliateKey;
        }

        public Builder accessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public SumUpLogin build() {
            return new SumUpLogin(affiliateKey, accessToken);
        }
    }
}
