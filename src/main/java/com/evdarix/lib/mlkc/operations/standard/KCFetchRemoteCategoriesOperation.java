/*
 * Fetches the category list with a category/retrieve API request and rebuilds the category links
 * of titles in Realm. execute() only queues the request; its success callback checks that "value"
 * is a list of maps and hands that list to save() on the background handler. A failed request or a
 * malformed value ends the operation with failure. save() does all its writes in one Realm
 * transaction and reports success only after committing it.
 */
package com.evdarix.lib.mlkc.operations.standard;

import androidx.annotation.NonNull;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.model.KCCategory;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.operations.apirequest.KCAPIRequestOperation;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.KCKeyPath;
import com.evdarix.lib.mlkc.utilities.general.KCRealm;

import io.realm.Realm;

import java.util.List;
import java.util.Map;

/**
 * <p>Operation used to fetch the catalogue's categories and the titles each one holds.</p>
 */
public final class KCFetchRemoteCategoriesOperation extends KCBaseOperation<KCFetchRemoteCategoriesOperation, KCFetchRemoteCategoriesOperation.Response>
{
    public KCFetchRemoteCategoriesOperation(@NonNull KCContext kcContext)
    {
        super(kcContext, Worker.BACKGROUND);
    }

    @Override
    public void execute()
    {
        KCAPIRequestOperation apiRequestOperation = new KCAPIRequestOperation(mKCCtx, "category", "retrieve");
        apiRequestOperation.setListener(new Listener<KCAPIRequestOperation, KCAPIRequestOperation.Response>() {
            @Override
            public void onFailure(KCAPIRequestOperation operation, Error error) {
                triggerFailure(error);
            }

            @Override
            public void onSuccess(KCAPIRequestOperation operation, KCAPIRequestOperation.Response result) {
                // Expected shape: "value" is a list of categories {mid, name, titles: [title mids]}.
                final List<Map<String, Object>> readCategoryList = KCKeyPath.getMapList(result.result, "value");
                if (readCategoryList == null) {
                    triggerFailure("Expecting an array of categories, instead of : " + KCKeyPath.get(result.result, "value"));
                    return;
                }
                // Saving is posted to the background handler rather than done inside the callback,
                // so the Realm writes run on that handler's thread.
                mKCCtx.getBackgroundHandler().post(() -> save(readCategoryList));
            }
        });
        mKCCtx.enqueueOperation(apiRequestOperation);
    }

    /** Categories take their position in response order; each title lists the categories holding it. */
    private void save(List<Map<String, Object>> readCategoryList)
    {
        Realm realm = Utils.getRealmInstance();
        realm.beginTransaction();
        // Every title's links are cleared before any are rebuilt, so links come only from this
        // response. A title no longer listed under any category ends with none, and a category
        // missing from the response is kept but links no title.
        for (KCTitle title : realm.where(KCTitle.class).findAll()) {
            title.getCategories().clear();
        }
        int position = 0;
        for (Map<String, Object> readCategory : readCategoryList) {
            String mid = KCKeyPath.getNonEmptyString(readCategory, "mid");
            // Entries without a non-empty mid are skipped before position++, so positions stay
            // contiguous: for entries A, (no mid), B the positions are 0 and 1.
            if (mid == null) continue;
            KCCategory category = realm.where(KCCategory.class).equalTo("mid", mid).findFirst();
            // An existing category with the same mid is reused with its object id; only an unknown
            // mid creates a row with a fresh id.
            if (category == null) {
                category = KCRealm.createWithObjectId(realm, KCCategory.class);
                category.setMid(mid);
            }
            category.setName(KCKeyPath.getNonEmptyString(readCategory, "name"));
            category.setPosition(position++);
            List<Object> titleMids = KCKeyPath.getList(readCategory, "titles");
            // A category without a titles list still gets its name and position but links no
            // title.
            if (titleMids == null) continue;
            for (Object titleMid : titleMids) {
                // Each mid is turned into a string with String.valueOf before lookup; a mid that
                // matches no stored title is ignored.
                KCTitle title = realm.where(KCTitle.class).equalTo("mid", String.valueOf(titleMid)).findFirst();
                if (title != null) title.getCategories().add(category);
            }
        }
        realm.commitTransaction();
        triggerSuccess(new Response());
    }

    @Override
    public void finish()
    {
    }

    public static class Response
    {
    }
}
