// Stand-in for Google Play Billing (com.android.billingclient:billing), whose store service needs the Play
// Store app: only the members the app calls. See BillingClient for what the stand-in store does.
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
}
