/*
 * Downloads the terms offered for the configured payment service provider, upserts them into Realm
 * as KCTerm rows, and then asks for product details for the product identifiers they carry.
 * execute notifies ContextListener instances on the main handler, then builds and enqueues a
 * "term"/"retrieve" request from the background handler. Its success callback posts a background
 * task that matches each received term by mid in one transaction, creating the missing ones and
 * refreshing fields and position. The same task marks previously available terms that the response
 * no longer lists as unavailable. When the productIdentifiers set ends up non-empty it is handed
 * to a KCRetrieveProductsOperation, and finish reports success or failure to listeners based on
 * the result error.
 */
package com.evdarix.lib.mlkc.operations.standard;

import androidx.annotation.NonNull;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.KCContextListener;
import com.evdarix.lib.mlkc.model.KCTerm;
import com.evdarix.lib.mlkc.operations.apirequest.KCAPIRequestOperation;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.KCKeyPath;
import com.evdarix.lib.mlkc.utilities.general.KCRealm;
import com.evdarix.lib.mlkc.utilities.logger.Log;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>Operation used to fetch the available terms.</p>
 */

public final class KCFetchRemoteTermsOperation extends KCBaseOperation<KCFetchRemoteTermsOperation, KCFetchRemoteTermsOperation.Response>
{
    // ----- Constants -----

    public static final String LOG_TAG = KCFetchRemoteTermsOperation.class.getSimpleName();


    // ----- Attributes -----

    public Set<String> productIdentifiers = new HashSet<>();


    // ----- Initializers -----

    public KCFetchRemoteTermsOperation(@NonNull KCContext kcContext)
    {
        // Declared for the background worker, while the request and the Realm writes are still
        // posted explicitly to the context's background handler.
        super(kcContext, Worker.BACKGROUND);
    }


    // ----- Public Methods -----

    @Override
    public void execute()
    {
        // Captured once and iterated on the main thread; only this class's ContextListener
        // implementations get the start callback.
        final List<KCContextListener> listeners = mKCCtx.getListeners();

        if (listeners.size() > 0)
        {
            mKCCtx.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    for (KCContextListener listener : listeners) {
                        if (listener instanceof ContextListener) {
                            ((ContextListener) listener).contextWillStartFetchingRemoteTerms(KCFetchRemoteTermsOperation.this);
                        }
                    }
                }
            });
        }

        mKCCtx.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                // The request carries the payment service provider from the context settings, so
                // the returned terms depend on that setting.
                KCAPIRequestOperation apiRequestOperation = new KCAPIRequestOperation(mKCCtx, "term", "retrieve");
                apiRequestOperation.addParam("payment_service_provider", mKCCtx.getSettings().getPaymentServiceProvider());
                apiRequestOperation.setListener(new Listener<KCAPIRequestOperation, KCAPIRequestOperation.Response>() {
                    @Override
                    public void onFailure(KCAPIRequestOperation operation, Error error) {
                        triggerFailure(error);
                    }

                    @Override
                    public void onSuccess(KCAPIRequestOperation operation, KCAPIRequestOperation.Response result) {
                        // The value entry must be a list of term maps; any other shape fails the
                        // operation with no Realm write.
                        final List<Map<String, Object>> readTermList = KCKeyPath.getMapList(result.result, "value");

                        if (readTermList == null) {
                            triggerFailure("Expecting an array of terms, instead of : " + KCKeyPath.get(result.result, "value"));
                            return;
                        }

                        mKCCtx.getBackgroundHandler().post(new Runnable() {
                            @Override
                            public void run() {

                                Realm realm = Utils.getRealmInstance();
                                realm.beginTransaction();

                                // These are the terms marked available before the update. Every
                                // received term is set available in the loop, so the later pass
                                // skips those through refreshedTerms and flags only the ones
                                // absent from the response.
                                RealmResults<KCTerm> oldTermToDelete = realm.where(KCTerm.class)
                                        .equalTo("isAvailable", Boolean.TRUE)
                                        .findAll();

                                // Only entries with a valid mid advance the counter: three entries
                                // where the second lacks a mid get positions 0 and 1.
                                Integer currentIndex = 0;
                                Set<String> refreshedTerms = new HashSet<>();

                                for (Map<String, Object> readTerm: readTermList)
                                {
                                    // An entry without a non-empty mid is logged and skipped, so
                                    // it neither creates a row nor counts as refreshed.
                                    String key = KCKeyPath.getNonEmptyString(readTerm, "mid");

                                    if (key == null)
                                    {
                                        Log.e(LOG_TAG, KCKeyPath.get(readTerm, "mid") + " is not a valid mid");
                                        continue;
                                    }

                                    // Terms are matched by mid, so an existing row keeps its
                                    // objectId and is updated in place; a new row is created only
                                    // for an unseen mid.
                                    KCTerm newTerm = realm.where(KCTerm.class).equalTo("mid", key).findFirst();

                                    if (newTerm == null)
                                    {
                                        newTerm = KCRealm.createWithObjectId(realm, KCTerm.class);
                                        newTerm.setMid(key);
                                    }

                                    newTerm.setPosition(currentIndex++);
                                    newTerm.setIsAvailable(true);

                                    newTerm.setName(KCKeyPath.getNonEmptyString(readTerm, "name"));
                                    newTerm.setRawInfo(KCKeyPath.getNonEmptyString(readTerm, "description"));
                                    newTerm.setKind(KCKeyPath.getNonEmptyString(readTerm, "kind"));

                                    // The scope map's title, version and issue lists are passed to
                                    // static KCTerm setters.
                                    Map<String, Object> scope = KCKeyPath.getMap(readTerm, "scope");
                                    KCTerm.setScopeTitle(newTerm, KCKeyPath.getList(scope, "title"));
                                    KCTerm.setScopeVersion(newTerm, KCKeyPath.getList(scope, "version"));
                                    KCTerm.setScopeIssue(newTerm, KCKeyPath.getList(scope, "issue"));

                                    // Only the first product id is stored. When the key is missing
                                    // or the list is empty, the term keeps whatever product
                                    // identifier it already had.
                                    if (readTerm.containsKey("product_ids"))
                                    {
                                        List<Object> productIdentifierList = KCKeyPath.getList(readTerm, "product_ids");

                                        if (productIdentifierList != null && productIdentifierList.size() > 0) {
                                            newTerm.setProductIdentifier((String) productIdentifierList.get(0));
                                        }
                                    }


                                    // A product identifier kept from an earlier fetch is collected
                                    // as well, and the set drops duplicates shared by several
                                    // terms.
                                    if (newTerm.getProductIdentifier() != null) {
                                        KCFetchRemoteTermsOperation.this.productIdentifiers.add(newTerm.getProductIdentifier());
                                    }

                                    refreshedTerms.add(newTerm.getMid());
                                }

                                // Missing terms are not deleted, only flagged unavailable, so
                                // their rows and fields stay in Realm.
                                for (KCTerm term : oldTermToDelete) {
                                    if (!refreshedTerms.contains(term.getMid())) {
                                        term.setIsAvailable(false);
                                    }
                                }

                                // Products are requested only when at least one identifier was
                                // collected.
                                if (KCFetchRemoteTermsOperation.this.productIdentifiers.size() > 0)
                                {
                                    KCFetchRemoteTermsOperation.this.enqueueRetrieveProducts();
                                }

                                realm.commitTransaction();

                                // Success is reported after the commit, so listeners see the
                                // updated terms.
                                KCFetchRemoteTermsOperation.this.triggerSuccess(new Response());
                            }
                        });
                    }
                });

                mKCCtx.enqueueOperation(apiRequestOperation);
            }
        });
    }

    @Override
    public void finish()
    {
        // A non-null result error sends the failure callback, otherwise the finish callback; both
        // are posted to the main handler.
        if (this.getResultError() != null) {
            final List<KCContextListener> listeners = mKCCtx.getListeners();

            if (listeners.size() > 0) {
                mKCCtx.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        for (KCContextListener listener : listeners) {
                            if (listener instanceof ContextListener) {
                                ((ContextListener) listener).contextDidFailToFetchRemoteTerms(
                                        KCFetchRemoteTermsOperation.this
                                );
                            }
                        }
                    }
                });
            }
        } else {
            final List<KCContextListener> listeners = mKCCtx.getListeners();

            if (listeners.size() > 0) {
                mKCCtx.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        for (KCContextListener listener : listeners) {
                            if (listener instanceof ContextListener) {
                                ((ContextListener) listener).contextDidFinishFetchingRemoteTerms(
                                        KCFetchRemoteTermsOperation.this
                                );
                            }
                        }
                    }
                });
            }
        }
    }


    // ----- Private Methods -----

    private void enqueueRetrieveProducts()
    {
        // The operation receives this operation's own productIdentifiers set, as collected during
        // the term update.
        KCRetrieveProductsOperation retrieveProductsOperation = new KCRetrieveProductsOperation(mKCCtx);
        retrieveProductsOperation.setProductIdentifiers(this.productIdentifiers);
        mKCCtx.enqueueOperation(retrieveProductsOperation);
    }


    // ----- Sub-Classes -----

    public static class Response
    {
    }

    /**
     * Callbacks that a context listener implements to follow this operation; each is invoked on
     * the main handler.
     */
    public interface ContextListener extends KCContextListener
    {
        void contextWillStartFetchingRemoteTerms(@NonNull KCFetchRemoteTermsOperation operation);
        void contextDidFinishFetchingRemoteTerms(@NonNull KCFetchRemoteTermsOperation operation);
        void contextDidFailToFetchRemoteTerms(@NonNull KCFetchRemoteTermsOperation operation);
    }
}
