// Stand-in for Google Play Billing (com.android.billingclient:billing), whose store service needs the Play
// Store app: only the members the app calls. See BillingClient for what the stand-in store does.
package com.android.billingclient.api;

public final class PendingPurchasesParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder enableOneTimeProducts() {
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}
