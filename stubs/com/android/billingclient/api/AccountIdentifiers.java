// Stand-in for Google Play Billing (com.android.billingclient:billing), whose store service needs the Play
// Store app: only the members the app calls. See BillingClient for what the stand-in store does.
package com.android.billingclient.api;

import androidx.annotation.Nullable;

public final class AccountIdentifiers {
    private final String obfuscatedProfileId;

    AccountIdentifiers(@Nullable String obfuscatedProfileId) {
        this.obfuscatedProfileId = obfuscatedProfileId;
    }

    @Nullable
    public String getObfuscatedProfileId() {
        return obfuscatedProfileId;
    }
}
