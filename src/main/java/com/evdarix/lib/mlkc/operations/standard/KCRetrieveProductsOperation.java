/*
 * execute() first makes sure a KCProduct row exists for every identifier, in one transaction, and
 * then asks the purchase manager for prices. When prices arrive, a second transaction sets each
 * requested row's status and price fields. It also recomputes the issues and terms sold under
 * those identifiers, and the operation then succeeds. A store failure ends the operation with
 * failure, but the rows written in the first step stay.
 */
package com.evdarix.lib.mlkc.operations.standard;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCProduct;
import com.evdarix.lib.mlkc.model.KCTerm;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.KCRealm;
import com.evdarix.lib.mlkc.utilities.logger.Log;
import com.evdarix.lib.mlkc.utilities.purchase.KCPurchaseManager;
import com.evdarix.lib.mlkc.utilities.purchase.backend.KCIPurchaseBackend;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import io.realm.Realm;

/**
 * Retrieves the store products of the given identifiers: each identifier gets its KCProduct row,
 * then the store (KCContext's purchase manager) gives their prices and status, from which the
 * status of their issues and terms follows. Without a purchase
 * manager the rows keep their status (NONE for new ones): none becomes VALID and none can be bought,
 * and the operation succeeds once the rows are written.
 */
public class KCRetrieveProductsOperation extends KCBaseOperation<KCRetrieveProductsOperation, KCRetrieveProductsOperation.Response> {

    public static final String LOG_TAG = KCRetrieveProductsOperation.class.getSimpleName();

    public static class Response {
    }

    /**
     * Never null: the setter replaces null with an empty list.
     */
    private Collection<String> productIdentifiers = new ArrayList<>();

    public KCRetrieveProductsOperation(@NonNull KCContext context) {
        super(context, Worker.BACKGROUND);
    }

    public Collection<String> getProductIdentifiers() {
        return productIdentifiers;
    }

    public void setProductIdentifiers(@Nullable Collection<String> productIdentifiers) {
        this.productIdentifiers = productIdentifiers != null ? productIdentifiers : new ArrayList<>();
    }

    @Override
    public void execute() {
        // Each Realm here is closed by try-with-resources; executeTransaction commits its block,
        // or cancels it when the block throws.
        try (Realm realm = Utils.getRealmInstance()) {
            realm.executeTransaction(transaction -> {
                for (String identifier : productIdentifiers) {
                    // A row is created only when none exists, so duplicate identifiers, or rows
                    // from earlier runs, still give one row per identifier.
                    if (transaction.where(KCProduct.class).equalTo("productIdentifier", identifier).findFirst() == null) {
                        KCRealm.createWithObjectId(transaction, KCProduct.class).setProductIdentifier(identifier);
                    }
                }
            });
        }
        KCPurchaseManager purchaseManager = mKCCtx.getPurchaseManager();
        if (purchaseManager == null) {
            Log.w(LOG_TAG, "No store to give the prices of " + productIdentifiers + ": they stay not buyable");
            triggerSuccess(new Response());
            return;
        }
        purchaseManager.retrievePrices(productIdentifiers, new KCPurchaseManager.RetrievePricesCallback() {
            @Override
            public void onSuccess(@Nullable Map<String, KCIPurchaseBackend.PriceInfo> productIdToPriceInfo) {
                try (Realm realm = Utils.getRealmInstance()) {
                    realm.executeTransaction(transaction -> {
                        // Only rows for the requested identifiers are updated; other products keep
                        // their status and prices.
                        for (KCProduct product : transaction.where(KCProduct.class).in("productIdentifier", productIdentifiers.toArray(new String[0])).findAll()) {
                            // A null map or a missing entry makes the row INVALID and leaves its
                            // price fields unchanged. An entry with valid false is INVALID but
                            // still gets its prices. For ids a and b with only a priced and valid,
                            // a becomes VALID and b INVALID.
                            KCIPurchaseBackend.PriceInfo info = productIdToPriceInfo == null ? null : productIdToPriceInfo.get(product.getProductIdentifier());
                            KCProduct.setStatus(product, info != null && info.valid ? KCProduct.Status.VALID : KCProduct.Status.INVALID);
                            if (info != null) {
                                product.setPriceString(info.priceString);
                                product.setPriceCurrency(info.priceCurrency);
                                product.setPriceValue(info.priceValue);
                            }
                        }
                        // A priced product makes its issues and terms purchasable.
                        String[] ids = productIdentifiers.toArray(new String[0]);
                        // The recomputation runs after the product rows are updated, in the same
                        // transaction, so it is committed together with them.
                        for (KCIssue issue : transaction.where(KCIssue.class).in("productIdentifier", ids).findAll()) {
                            KCIssue.computeStatus(issue);
                        }
                        for (KCTerm term : transaction.where(KCTerm.class).in("productIdentifier", ids).findAll()) {
                            KCTerm.computeStatus(term);
                        }
                    });
                }
                // Success is triggered only after the transaction has committed and the Realm is
                // closed.
                triggerSuccess(new Response());
            }

            @Override
            public void onFailure(@Nullable Collection<String> identifiers, KCPurchaseManager.Error error) {
                // Rows created by the first transaction remain, with the status they already had.
                triggerFailure(error.code, error.message);
            }
        });
    }

    @Override
    public void finish() {
    }
}
