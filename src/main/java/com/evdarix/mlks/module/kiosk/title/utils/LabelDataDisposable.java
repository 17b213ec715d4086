/*
 * Holds the two listeners that a title screen label registered with the issue tracker for one
 * issue, so that disposing this object unregisters them. dispose removes both listeners and then
 * drops the tracker and listener references, which makes any later call a no-op. isDisposed
 * reports the inverse of the active flag.
 */
package com.evdarix.mlks.module.kiosk.title.utils;

import androidx.annotation.NonNull;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.core.utilities.issue.KSIssueTracker;

import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;

public class LabelDataDisposable implements Disposable {

    public final KCIssue issue;
    public KSIssueTracker issueTracker;
    public KCIssue.ContextListener issueListener;
    public KCIssueRelease.ContextListener releaseListener;
    /**
     * Weak, so holding this disposable does not keep the activity from being collected.
     */
    public final WeakReference activityRef;
    /**
     * Passed in by the creator. If it starts false, isDisposed is already true while the listeners
     * are still registered, and dispose will still remove them.
     */
    public boolean active;

    public LabelDataDisposable(@NonNull KCIssue issue,
                               @NonNull KSIssueTracker issueTracker,
                               @NonNull KCIssue.ContextListener issueListener,
                               @NonNull KCIssueRelease.ContextListener releaseListener,
                               KSRootActivity activity,
                               boolean active) {
        this.issue = issue;
        this.issueTracker = issueTracker;
        this.issueListener = issueListener;
        this.releaseListener = releaseListener;
        this.active = active;
        this.activityRef = new WeakReference(activity);
    }

    @Override
    public void dispose() {
        // already released by an earlier call
        if (issueTracker == null) {
            return;
        }
        // Both removals need the tracker, so they run before the tracker reference is cleared.
        issueTracker.removeListener(issue, issueListener);
        issueTracker.removeListener(issue, releaseListener);
        active = false;
        // A null tracker is what the guard checks, so this line makes repeated dispose calls
        // return early. issue is final and stays set.
        issueTracker = null;
        issueListener = null;
        releaseListener = null;
    }

    @Override
    public boolean isDisposed() {
        // Becomes true once dispose has run, or from the start if the object was created with
        // active false.
        return !active;
    }
}
