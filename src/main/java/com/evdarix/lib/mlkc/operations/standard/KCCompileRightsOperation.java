package com.evdarix.lib.mlkc.operations.standard;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.dependencyinjection.manager.KCRightManager;
import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;

/**
 * Recompiles KCIssue.hasRight from the stored KCRights, for the issue of the given mid only, or for
 * all issues when no mid is set (through KCRightManager.compileRights).
 */
public class KCCompileRightsOperation extends KCBaseOperation<KCCompileRightsOperation, KCCompileRightsOperation.Response> {

    public static class Response {
    }

    private String issueMid;

    public KCCompileRightsOperation(@NonNull KCContext context) {
        super(context, Worker.BACKGROUND);
    }

    @Nullable
    public String getIssueMid() {
        return issueMid;
    }

    public void setIssueMid(@Nullable String issueMid) {
        this.issueMid = issueMid;
    }

    @Override
    public void execute() {
        KCRightManager.INSTANCE.compileRights(null, issueMid);
        triggerSuccess(new Response());
    }

    @Override
    public void finish() {
    }
}
