package com.evdarix.lib.mlkc.operations.standard;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;

import java.util.Date;

/**
 * Fetches the issues of one version (those before beforeDate when set) into Realm. Smallest
 * version, so that KCVersion compiles: fetching and saving issues belongs to the catalogue job,
 * not in the build yet, so it fails.
 */
public class KCFetchRemoteIssuesForVersionOperation extends KCBaseOperation<KCFetchRemoteIssuesForVersionOperation, KCFetchRemoteIssuesForVersionOperation.Response> {

    public static class Response {
    }

    /** The beforeDate of the last fetch that succeeded. */
    @Nullable
    public static Date lastIssueDateFetched;

    private String versionObjectId;

    private Date beforeDate;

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

    @Override
    public void execute() {
        triggerFailure("Fetching the issues of version " + versionObjectId + " is not available in this build");
    }

    @Override
    public void finish() {
    }
}
