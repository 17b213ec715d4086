/*
 * Posted to the release download's background handler when the file download fails, it marks the
 * release PAUSED and then fails the release download operation with the file download's error.
 */
package com.evdarix.lib.mlkc.operations.standard;

import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;

public class FailureRunnable implements Runnable
{
    // == Members ===================================

    public final ReleaseDownloadListener listener;

    public final KCBaseOperation.Error error;

    // == Initialization ============================

    public FailureRunnable(ReleaseDownloadListener listener, KCBaseOperation.Error error)
    {
        this.listener = listener;
        this.error = error;
    }

    // == Runnable ==================================

    @Override
    public void run()
    {
        // On the background looper, updateReleaseStatus writes the status at once instead of
        // posting it again, so the release is already PAUSED when failure is triggered.
        KCDownloadIssueReleaseOperation.setReleaseStatus(this.listener.operation, this.listener.release, KCIssueRelease.Status.PAUSED);
        this.listener.operation.triggerFailure(this.error);
    }
}
