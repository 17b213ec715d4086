/*
 * Carries one progress report onto the background handler, where it marks the release DOWNLOADING
 * and forwards the received and total byte counts to the release download operation.
 */
package com.evdarix.lib.mlkc.operations.standard;

import com.evdarix.lib.mlkc.model.KCIssueRelease;

public class ProgressRunnable implements Runnable
{
    // == Members ===================================

    public final ReleaseDownloadListener listener;

    public final long downloaded;

    public final long total;

    // == Initialization ============================

    public ProgressRunnable(ReleaseDownloadListener listener, long downloaded, long total)
    {
        this.listener = listener;
        this.downloaded = downloaded;
        this.total = total;
    }

    // == Runnable ==================================

    @Override
    public void run()
    {
        // updateReleaseStatus writes only when the status differs, so after the first report this
        // normally opens no transaction.
        KCDownloadIssueReleaseOperation.setReleaseStatus(this.listener.operation, this.listener.release, KCIssueRelease.Status.DOWNLOADING);
        KCDownloadIssueReleaseOperation.reportProgress(this.listener.operation, this.downloaded, this.total);
    }
}
