// Stand-in for Google Play Billing (com.android.billingclient:billing), whose store service needs the Play
// Store app: only the members the app calls. The client connects at once; it prices the products of the
// stand-in's data file (StoreStandIn, products.json); a purchase flow answers unpaid (USER_CANCELED, no
// purchase) unless a test's own call StoreStandIn.pay(...) set a purchase of that product; the purchases
// query answers what a test set and nothing else; a flow that a test's own hook holds open is left to the test. Answers come on the main thread, as the store's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

public final class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static final BillingResult OK_RESULT = result(BillingResponseCode.OK, "");

    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(OK_RESULT);
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public BillingResult isFeatureSupported(String feature) {
        return OK_RESULT;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        QueryProductDetailsResult found = new QueryProductDetailsResult(StoreStandIn.products(params.products));
        main.post(() -> responseListener.onProductDetailsResponse(OK_RESULT, found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        main.post(() -> responseListener.onQueryPurchasesResponse(OK_RESULT, StoreStandIn.purchases(params.productType)));
    }

    /** The flow's outcome goes to the client's PurchasesUpdatedListener: paid only as a test set it. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Runnable hook = StoreStandIn.takeFlowHook();
        if (hook != null) {
            main.post(hook);
            return OK_RESULT;
        }
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        Purchase paid = StoreStandIn.paidPurchaseOf(productId);
        main.post(() -> {
            if (paid != null) {
                listener.onPurchasesUpdated(OK_RESULT, Collections.singletonList(paid));
            } else {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED,
                        "Unpaid: the stand-in store takes no payment for " + productId), null);
            }
        });
        return OK_RESULT;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        boolean owned = StoreStandIn.acknowledge(params.purchaseToken);
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(owned ? OK_RESULT
                : result(BillingResponseCode.ITEM_NOT_OWNED, "No purchase with this token")));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        boolean owned = StoreStandIn.consume(params.purchaseToken);
        main.post(() -> responseListener.onConsumeResponse(owned ? OK_RESULT
                : result(BillingResponseCode.ITEM_NOT_OWNED, "No purchase with this token"), params.purchaseToken));
    }
}
