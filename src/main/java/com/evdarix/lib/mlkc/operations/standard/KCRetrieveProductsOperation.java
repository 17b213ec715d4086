package com.evdarix.lib.mlkc.operations.standard;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.model.KCProduct;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.KCRealm;

import java.util.ArrayList;
import java.util.Collection;

import io.realm.Realm;

/**
 * Retrieves the store products of the given identifiers. Smallest version: each identifier gets
 * its KCProduct row; the prices come from the purchase manager (purchase job), not in the build
 * yet, so the operation then fails and no product becomes VALID (none can be bought).
 */
public class KCRetrieveProductsOperation extends KCBaseOperation<KCRetrieveProductsOperation, KCRetrieveProductsOperation.Response> {

    public static class Response {
    }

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
        try (Realm realm = Utils.getRealmInstance()) {
            realm.executeTransaction(transaction -> {
                for (String identifier : productIdentifiers) {
                    if (transaction.where(KCProduct.class).equalTo("productIdentifier", identifier).findFirst() == null) {
                        KCRealm.createWithObjectId(transaction, KCProduct.class).setProductIdentifier(identifier);
                    }
                }
            });
        }
        triggerFailure("Prices of " + productIdentifiers + " are not available in this build");
    }

    @Override
    public void finish() {
    }
}
