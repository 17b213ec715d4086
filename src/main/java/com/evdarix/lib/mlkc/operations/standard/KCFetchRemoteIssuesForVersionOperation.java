/*
 * Fetches one version's issues from the catalog API and stores them, paging back from a date when
 * one is set. execute() resolves the version's mid from Realm and fails at once when there is
 * none. Otherwise it queues a catalog/get_issues_for_version request, whose success callback turns
 * "value" into typed issues and posts saveIssues() to the background handler. Failure of the
 * request, or a "value" that is not a list, ends the operation with failure.
 */
package com.evdarix.lib.mlkc.operations.standard;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.dependencyinjection.manager.KCRightManager;
import com.evdarix.dependencyinjection.manager.KcIssueManager;
import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.operations.apirequest.KCAPIRequestOperation;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.KCKeyPath;
import com.evdarix.lib.mlkc.utilities.general.KCRealm;
import com.evdarix.networking.v4.model.dto.issue.IssueV4Response;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import io.realm.Realm;

/**
 * Fetches the issues of one version (when beforeDate is set, for paging, only those dated up to
 * it: the issues after it stay as they are) through API v4 catalog.get_issues_for_version, and saves them into Realm as the
 * catalogue saves its issues (KcIssueManager.saveIssuesForVersion). Then it queues the
 * KCRetrieveProductsOperation of the paid issues' product ids, before reporting success, and
 * recompiles the version's rights when they are compiled on the device.
 */
public class KCFetchRemoteIssuesForVersionOperation extends KCBaseOperation<KCFetchRemoteIssuesForVersionOperation, KCFetchRemoteIssuesForVersionOperation.Response> {

    public static class Response {
    }

    /**
     * One Gson instance serves every fetch; Gson may be shared across threads.
     */
    private static final Gson GSON = new Gson();

    /** The beforeDate of the last fetch that succeeded. */
    @Nullable
    public static Date lastIssueDateFetched;

    private String versionObjectId;

    private Date beforeDate;

    /**
     * volatile because it is written in saveIssues() on the background handler's thread and may be
     * read from another thread through the getter.
     */
    private volatile KCRetrieveProductsOperation retrieveProductOperation;

    public KCFetchRemoteIssuesForVersionOperation(@NonNull KCContext context) {
        super(context, Worker.BACKGROUND);
    }

    @Nullable
    public String getVersionObjectId() {
        return versionObjectId;
    }

    public void setVersionObjectId(@Nullable String versionObjectId) {
        this.versionObjectId = versionObjectId;
    }

    public void setBeforeDate(@Nullable Date beforeDate) {
        this.beforeDate = beforeDate;
    }

    /** The product retrieval this fetch queued; null until the issues are saved, or when none. */
    @Nullable
    public KCRetrieveProductsOperation getRetrieveProductOperation() {
        return retrieveProductOperation;
    }

    @Override
    public void execute() {
        final String versionMid;
        // The Realm is closed when this block ends, so only the mid string, not the managed
        // object, is carried past it.
        try (Realm realm = Utils.getRealmInstance()) {
            final KCVersion version = KCRealm.findFirst(realm, KCVersion.class, versionObjectId);
            versionMid = version != null ? version.getMid() : null;
        }
        // A version that is not found, or is found without a mid, ends the operation here, before
        // any request is made.
        if (versionMid == null) {
            triggerFailure("No version " + versionObjectId);
            return;
        }

        final KCAPIRequestOperation request = new KCAPIRequestOperation(mKCCtx, "catalog", "get_issues_for_version");
        request.addParam("version", versionMid);
        request.addParam("kiosk", mKCCtx.getSettings().getDeviceId(mKCCtx));
        // The page size sent as limit comes from settings.
        request.addParam("limit", mKCCtx.getSettings().getIssuesByVersionFromRemoteCatalog());
        if (beforeDate != null) {
            // Only the day is sent: the time of beforeDate is dropped. Locale.US keeps the digits
            // ASCII whatever the device locale, and the default time zone decides which day it is.
            request.addParam("end_date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(beforeDate));
        }
        request.setListener(new Listener<KCAPIRequestOperation, KCAPIRequestOperation.Response>() {
            @Override
            public void onSuccess(KCAPIRequestOperation operation, final KCAPIRequestOperation.Response response) {
                final List<Object> value = KCKeyPath.getList(response.result, "value");
                if (value == null) {
                    triggerFailure("Expecting an array of issues, instead of : " + KCKeyPath.get(response.result, "value"));
                    return;
                }
                // The loose list of maps is written to a JSON tree and read back as
                // List<IssueV4Response>; the TypeToken carries the element type that erasure would
                // lose.
                mKCCtx.getBackgroundHandler().post(() -> saveIssues(GSON.fromJson(GSON.toJsonTree(value),
                        new TypeToken<List<IssueV4Response>>() { }.getType())));
            }

            @Override
            public void onFailure(KCAPIRequestOperation operation, Error error) {
                triggerFailure(error);
            }
        });
        mKCCtx.enqueueOperation(request);
    }

    private void saveIssues(@NonNull List<IssueV4Response> issues) {
        // The returned set holds the product ids to price, used below to queue their retrieval.
        final Set<String> productIds = KcIssueManager.INSTANCE.saveIssuesForVersion(versionObjectId, issues, beforeDate, mKCCtx);
        if (mKCCtx.getSettings().isRawRightsEnabled()) {
            // Rights are recompiled only when raw rights are enabled, and only after the issues
            // have been saved.
            KCRightManager.INSTANCE.compileRights(versionObjectId, null);
        }
        if (!productIds.isEmpty()) {
            final KCRetrieveProductsOperation operation = new KCRetrieveProductsOperation(mKCCtx);
            operation.setProductIdentifiers(productIds);
            // The field is set before the retrieval is queued, so a caller reading it after this
            // fetch succeeds gets the queued operation.
            retrieveProductOperation = operation;
            mKCCtx.enqueueOperation(operation);
        }
        // Success is reported without waiting for the product retrieval, which finishes on its
        // own.
        triggerSuccess(new Response());
    }

    @Override
    public void finish() {
    }
}
