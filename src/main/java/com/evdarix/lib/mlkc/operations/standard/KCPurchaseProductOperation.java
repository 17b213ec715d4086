/*
 * Runs a purchase as a chain of callbacks. execute() starts the store purchase; its success leads
 * to registerWithBackend(), which queues an API request, and that request's success asks the store
 * to confirm. Either outcome of the confirmation leads to refreshRights(), which ends the
 * operation with success on the background handler. A failed store purchase or a failed backend
 * request ends it with failure instead. finish() then reports the result to the context listeners.
 */
package com.evdarix.lib.mlkc.operations.standard;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.KCContextListener;
import com.evdarix.lib.mlkc.context.RequestContext;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCTerm;
import com.evdarix.lib.mlkc.operations.apirequest.KCAPIRequestOperation;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.logger.Log;
import com.evdarix.lib.mlkc.utilities.purchase.KCPurchaseManager;

/**
 * Buys the store product of an issue or a term through KCContext's purchase manager, then has the
 * backend register the purchase (API v4 "purchase"), confirms it with the store (consumed or
 * acknowledged), and refreshes the rights, which make the issue owned. Context listeners that are
 * ContextListener hear the outcome on the main thread.
 */
public class KCPurchaseProductOperation extends KCBaseOperation<KCPurchaseProductOperation, KCPurchaseProductOperation.Response> {

    public static final String TAG = "KCPurchaseProductOperation";

    public static class Response {
    }

    /** Told on the main thread when a purchase ends. */
    public interface ContextListener extends KCContextListener {
        void contextDidPurchaseProduct(@NonNull KCPurchaseProductOperation operation);

        void contextDidFailToPurchaseProduct(@NonNull KCPurchaseProductOperation operation, @NonNull Error error);
    }

    public final RequestContext requestContext;

    private String productIdentifier;

    /**
     * When issueObjectId is set it decides both the payload and the backend call, and termObjectId
     * is ignored.
     */
    private String issueObjectId;

    private String termObjectId;

    public KCPurchaseProductOperation(@NonNull KCContext context, @NonNull RequestContext requestContext) {
        super(context, Worker.MAIN);
        this.requestContext = requestContext;
    }

    public void setProductIdentifier(@Nullable String productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    public void setIssueObjectId(@Nullable String issueObjectId) {
        this.issueObjectId = issueObjectId;
    }

    public void setTermObjectId(@Nullable String termObjectId) {
        this.termObjectId = termObjectId;
    }

    @Nullable
    public String getProductIdentifier() {
        return productIdentifier;
    }

    @Nullable
    public String getIssueObjectId() {
        return issueObjectId;
    }

    @Override
    public void execute() {
        KCPurchaseManager purchaseManager = mKCCtx.getPurchaseManager();
        // Without a product id or a purchase manager the operation fails before the store is
        // contacted.
        if (productIdentifier == null || purchaseManager == null) {
            triggerFailure(TAG, "No store to buy " + productIdentifier);
            return;
        }
        // The payload names what is bought: "issue" makes the store sell a one-time product,
        // "term" a subscription.
        final String payload = issueObjectId != null ? "issue-" + issueObjectId : "term-" + termObjectId;
        purchaseManager.purchase(payload, productIdentifier, new KCPurchaseManager.PurchaseCallback() {
            @Override
            public void onSuccess(@NonNull String payload, @Nullable String productIdentifier, int state, @NonNull KCPurchaseManager.Response response) {
                // The receipt is read from the store response's info map with String.valueOf, so a
                // missing entry is sent as the text "null". The payload passed on is the one the
                // store hands back.
                registerWithBackend(purchaseManager, payload, String.valueOf(response.info.get("receipt")));
            }

            @Override
            public void onFailure(@NonNull String payload, @Nullable String productIdentifier, int state, @NonNull KCPurchaseManager.Error error) {
                triggerFailure(error.code, error.message);
            }
        });
    }

    private void registerWithBackend(final KCPurchaseManager purchaseManager, final String payload, String receipt) {
        final KCAPIRequestOperation request;
        if (issueObjectId != null) {
            // The issue or term is looked up by object id to send its mid; when no row is found,
            // null is passed as the value.
            KCIssue issue = Utils.getRealmInstance().where(KCIssue.class).equalTo("objectId", issueObjectId).findFirst();
            request = new KCAPIRequestOperation(mKCCtx, "purchase", "purchase_with_issue");
            request.addParam("issue", issue != null ? issue.getMid() : null);
        } else {
            KCTerm term = Utils.getRealmInstance().where(KCTerm.class).equalTo("objectId", termObjectId).findFirst();
            request = new KCAPIRequestOperation(mKCCtx, "purchase", "purchase_with_term");
            request.addParam("term", term != null ? term.getMid() : null);
        }
        request.addParam("product_id", productIdentifier);
        request.addParam("receipt", receipt);
        request.addParam("device_id", mKCCtx.getSettings().getDeviceId(mKCCtx));
        request.addParam("payment_service_provider", mKCCtx.getSettings().getPaymentServiceProvider());
        request.setListener(new Listener<KCAPIRequestOperation, KCAPIRequestOperation.Response>() {
            @Override
            public void onSuccess(KCAPIRequestOperation operation, KCAPIRequestOperation.Response response) {
                // Registered: the store may now consume or acknowledge it, and the rights follow.
                purchaseManager.confirmPurchase(payload, productIdentifier, new KCPurchaseManager.ConfirmPurchaseCallback() {
                    @Override
                    public void onSuccess(@NonNull String payload, @Nullable String productIdentifier, @NonNull KCPurchaseManager.Response response) {
                        // After the backend has registered the purchase, the rights are refreshed
                        // whether or not the store confirms it.
                        refreshRights();
                    }

                    @Override
                    public void onFailure(@NonNull String payload, @Nullable String productIdentifier, @NonNull KCPurchaseManager.Error error) {
                        Log.e(TAG, "The store did not confirm " + productIdentifier + ": " + error);
                        // A failed confirmation is only logged; the operation still goes on to
                        // refresh the rights and succeed.
                        refreshRights();
                    }
                });
            }

            @Override
            public void onFailure(KCAPIRequestOperation operation, Error error) {
                // A backend failure ends the operation before the store is asked to confirm, so
                // the purchase is left unconfirmed with the store.
                triggerFailure(error);
            }
        });
        mKCCtx.enqueueOperation(request);
    }

    private void refreshRights() {
        // The rights refresh waits on the network: off the main thread.
        mKCCtx.getBackgroundHandler().post(() -> {
            // Both calls run in this order on the background handler, and success is triggered
            // only after both have returned.
            mKCCtx.invalidateRights();
            mKCCtx.refreshInvalidatedContents();
            triggerSuccess(new Response());
        });
    }

    @Override
    public void finish() {
        // Listeners are called on the main handler. A non-null getResultError() gets the failure
        // callback, any other result the success callback, and listeners of other types are
        // skipped.
        mKCCtx.getMainHandler().post(() -> {
            for (KCContextListener listener : mKCCtx.getListeners()) {
                if (!(listener instanceof ContextListener)) continue;
                if (getResultError() != null) {
                    ((ContextListener) listener).contextDidFailToPurchaseProduct(this, getResultError());
                } else {
                    ((ContextListener) listener).contextDidPurchaseProduct(this);
                }
            }
        });
    }
}
