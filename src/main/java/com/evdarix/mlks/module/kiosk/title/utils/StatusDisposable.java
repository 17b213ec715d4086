/*
 * Holds the three listeners that a title screen status view registered with the issue tracker for
 * one issue: issue, download and release listeners. dispose removes all three for that issue, sets
 * the disposed flag and drops every reference, so a second call finds a null tracker and returns.
 * The disposed flag comes from the constructor and is reported as is by isDisposed.
 */
package com.evdarix.mlks.module.kiosk.title.utils;

import androidx.annotation.NonNull;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.operations.standard.KCDownloadIssueReleaseOperation;
import com.evdarix.mlks.core.utilities.issue.KSIssueTracker;

import io.reactivex.disposables.Disposable;

public class StatusDisposable implements Disposable {

    public KCIssue issue;
    public KSIssueTracker issueTracker;
    public KCIssue.ContextListener issueListener;
    public KCIssueRelease.ContextListener releaseListener;
    public KCDownloadIssueReleaseOperation.ContextListener downloadListener;
    /**
     * Set by the creator and by dispose. If it starts true, isDisposed is true before any listener
     * has been removed.
     */
    public boolean disposed;

    public StatusDisposable(@NonNull KCIssue issue,
                            @NonNull KSIssueTracker issueTracker,
                            @NonNull KCIssue.ContextListener issueListener,
                            @NonNull KCDownloadIssueReleaseOperation.ContextListener downloadListener,
                            @NonNull KCIssueRelease.ContextListener releaseListener,
                            boolean disposed) {
        this.issue = issue;
        this.issueTracker = issueTracker;
        this.issueListener = issueListener;
        this.downloadListener = downloadListener;
        this.releaseListener = releaseListener;
        this.disposed = disposed;
    }

    @Override
    public void dispose() {
        // already released by an earlier call
        if (issueTracker == null) {
            return;
        }
        // The issue and tracker are still needed for all three removals, so they are cleared only
        // afterwards.
        issueTracker.removeListener(issue, issueListener);
        issueTracker.removeListener(issue, downloadListener);
        issueTracker.removeListener(issue, releaseListener);
        disposed = true;
        // Unlike the label variant, the issue field is not final here and is released as well.
        issue = null;
        issueTracker = null;
        issueListener = null;
        releaseListener = null;
        downloadListener = null;
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }
}
