/*
 * Receives the file download's callbacks for one release and posts each to the background handler
 * of the release download's context as a runnable: failure pauses the release and fails the
 * operation, success marks it DOWNLOADED and succeeds, and progress marks it DOWNLOADING and
 * reports byte counts.
 */
package com.evdarix.lib.mlkc.operations.standard;

import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.utilities.logger.Log;

public class ReleaseDownloadListener implements KCDownloadFileOperation.Listener
{
    // == Members ===================================
    public final KCDownloadIssueReleaseOperation operation;

    /**
     * The same release instance is handed to updateReleaseStatus by every runnable this listener
     * posts.
     */
    public final KCIssueRelease release;

    // == Initialization ============================
    public ReleaseDownloadListener(KCDownloadIssueReleaseOperation operation, KCIssueRelease release)
    {
        this.operation = operation;
        this.release = release;
    }

    // == KCDownloadFileOperation.Listener ==========
    @Override
    public void onFailure(KCDownloadFileOperation operation, KCBaseOperation.Error error)
    {
        // Posting puts the status writes on the background looper, where updateReleaseStatus
        // writes immediately rather than re-posting.
        KCDownloadIssueReleaseOperation.contextForFailure(this.operation).getBackgroundHandler().post(new FailureRunnable(this, error));
    }

    @Override
    public void onSuccess(KCDownloadFileOperation operation, KCDownloadFileOperation.Response response)
    {
        KCDownloadIssueReleaseOperation.contextForSuccess(this.operation).getBackgroundHandler().post(new SuccessRunnable(this));
    }

    @Override
    public void onProgress(KCDownloadFileOperation operation, long received, long total)
    {
        Log.d(KCDownloadIssueReleaseOperation.getLogTag(), "Download progress " + received + " / " + total);
        KCDownloadIssueReleaseOperation.contextForProgress(this.operation).getBackgroundHandler().post(new ProgressRunnable(this, received, total));
    }
}
