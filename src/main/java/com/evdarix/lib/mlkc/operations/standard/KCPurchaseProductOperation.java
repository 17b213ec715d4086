package com.evdarix.lib.mlkc.operations.standard;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.RequestContext;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;

/**
 * Buys the store product of an issue or a term. Smallest version, so that KCIssue and KCTerm
 * compile: buying goes through the purchase manager (purchase job), not in the build yet, so it
 * fails and nothing is bought.
 */
public class KCPurchaseProductOperation extends KCBaseOperation<KCPurchaseProductOperation, KCPurchaseProductOperation.Response> {

    public static class Response {
    }

    public final RequestContext requestContext;

    private String productIdentifier;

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

    @Override
    public void execute() {
        triggerFailure("Purchasing " + productIdentifier + " is not available in this build");
    }

    @Override
    public void finish() {
    }
}
