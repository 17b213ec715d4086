package com.evdarix.lib.mlkc.operations.standard;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.RequestContext;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;

/**
 * Installs a downloaded release (unpacks its download.complete archive into its content folder).
 * Smallest version, so that the models and Utils compile: unpacking belongs to the download and
 * archive job (foundation.CompleteArchive), which is not in the build yet, so it fails.
 */
public class KCInstallIssueReleaseOperation extends KCBaseOperation<KCInstallIssueReleaseOperation, KCInstallIssueReleaseOperation.Response> {

    public static class Response {
    }

    public final RequestContext requestContext;

    private String releaseObjectId;

    public KCInstallIssueReleaseOperation(@NonNull KCContext context, @NonNull RequestContext requestContext) {
        super(context, Worker.BACKGROUND);
        this.requestContext = requestContext;
    }

    @Nullable
    public String getReleaseObjectId() {
        return releaseObjectId;
    }

    public void setReleaseObjectId(@Nullable String releaseObjectId) {
        this.releaseObjectId = releaseObjectId;
    }

    @Override
    public void execute() {
        triggerFailure("Installing releases is not available in this build");
    }

    @Override
    public void finish() {
    }
}
