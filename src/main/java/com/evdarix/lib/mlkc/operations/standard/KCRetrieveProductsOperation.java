package com.evdarix.lib.mlkc.operations.standard;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.model.KCProduct;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.KCRealm;
import com.evdarix.lib.mlkc.utilities.logger.Log;

import java.util.ArrayList;
import java.util.Collection;

import io.realm.Realm;

/**
 * Retrieves the store products of the given identifiers: each identifier gets its KCProduct row,
 * then the store gives their prices and status. This build has no store to ask (KCContext holds no
 * purchase manager yet), so the rows keep their status (NONE for new ones): none becomes VALID and
 * none can be bought. The operation succeeds once the rows are written.
 */
public class KCRetrieveProductsOperation extends KCBaseOperation<KCRetrieveProductsOperation, KCRetrieveProductsOperation.Response> {

    public static final String LOG_TAG = KCRetrieveProductsOperation.class.getSimpleName();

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
        Log.w(LOG_TAG, "No store to give the prices of " + productIdentifiers + ": they stay not buyable");
        triggerSuccess(new Response());
    }

    @Override
    public void finish() {
    }
}
