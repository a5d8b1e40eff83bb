// Stand-in for Play Billing (the app store, which can't run here): the purchase to acknowledge.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    private final String mToken;

    private AcknowledgePurchaseParams(String token) {
        mToken = token;
    }

    String getPurchaseToken() {
        return mToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String mToken;

        public Builder setPurchaseToken(String token) {
            mToken = token;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams(mToken);
        }
    }
}
