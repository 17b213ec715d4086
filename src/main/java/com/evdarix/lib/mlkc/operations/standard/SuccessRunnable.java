/*
 * Posted to the background handler when the file download succeeds, it marks the release
 * DOWNLOADED and then reports success with a new Response to the release download operation.
 */
package com.evdarix.lib.mlkc.operations.standard;

import com.evdarix.lib.mlkc.model.KCIssueRelease;

public class SuccessRunnable implements Runnable
{
    // == Members ===================================

    public final ReleaseDownloadListener listener;

    // == Initialization ============================

    public SuccessRunnable(ReleaseDownloadListener listener)
    {
        this.listener = listener;
    }

    // == Runnable ==================================

    @Override
    public void run()
    {
        KCDownloadIssueReleaseOperation.setReleaseStatus(this.listener.operation, this.listener.release, KCIssueRelease.Status.DOWNLOADED);
        // Response has no fields, so the success call itself is the whole result.
        this.listener.operation.triggerSuccess(new KCDownloadIssueReleaseOperation.Response());
    }
}
