/*
 * Fans out a KCContext's issue, release and download callbacks to the listeners registered for one
 * issue. getInstance creates one tracker per context and registers it on that context. Views then
 * call addWeakListener, which files a weak reference under the issue's object id. Each callback
 * asks listenersOf for the live listeners of that issue that implement the matching interface, and
 * calls them in turn. The listeners map is the shared state and is guarded by the tracker's lock;
 * dead references are pruned both on lookup and on removal.
 */
package com.evdarix.mlks.core.utilities.issue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.KCContextListener;
import com.evdarix.lib.mlkc.context.RequestContext;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.operations.standard.KCDownloadIssueReleaseOperation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens to the context once and hands its issue, release and download events to the views of
 * the issue concerned. Views are held weakly, so a view that is gone stops being told without
 * removing itself.
 */
public final class KSIssueTracker implements KCIssue.ContextListener, KCIssueRelease.ContextListener,
        KCDownloadIssueReleaseOperation.ContextListener {

    /**
     * One tracker per context; entries are only added, in getInstance, so a context keeps its
     * tracker.
     */
    private static final Map<KCContext, KSIssueTracker> instances = new HashMap<>();

    /** Weak listeners by issue object id. */
    private final Map<String, List<WeakReference<KCContextListener>>> listeners = new HashMap<>();

    /**
     * Private so every tracker comes from getInstance, the only place that registers it on the
     * context.
     */
    private KSIssueTracker() {
    }

    @NonNull
    public static synchronized KSIssueTracker getInstance(@NonNull KCContext context) {
        // The class lock makes check-and-create atomic, so concurrent first calls cannot register
        // two trackers on one context and deliver each event twice.
        KSIssueTracker tracker = instances.get(context);
        if (tracker == null) {
            tracker = new KSIssueTracker();
            instances.put(context, tracker);
            context.addListener(tracker);
        }
        return tracker;
    }

    /** Tells the listener the changes of this issue, of its releases (the given one included) and of their downloads. */
    public synchronized void addWeakListener(@NonNull KCIssue issue, @Nullable KCIssueRelease release, @NonNull KCContextListener listener) {
        List<WeakReference<KCContextListener>> list = listeners.get(issue.getObjectId());
        if (list == null) {
            // Copy-on-write so that listenersOf and remove can drop entries while iterating: each
            // loop walks a snapshot and never throws ConcurrentModificationException. Adding the
            // same listener twice stores two references, and it is then told twice.
            list = new CopyOnWriteArrayList<>();
            listeners.put(issue.getObjectId(), list);
        }
        list.add(new WeakReference<>(listener));
    }

    /**
     * The three overloads accept a listener of any one interface and all end in remove. Passing
     * null only prunes cleared references, since a null listener matches just those.
     */
    public void removeListener(@NonNull KCIssue issue, @Nullable KCIssue.ContextListener listener) {
        remove(issue, listener);
    }

    public void removeListener(@NonNull KCIssue issue, @Nullable KCIssueRelease.ContextListener listener) {
        remove(issue, listener);
    }

    public void removeListener(@NonNull KCIssue issue, @Nullable KCDownloadIssueReleaseOperation.ContextListener listener) {
        remove(issue, listener);
    }

    private synchronized void remove(KCIssue issue, KCContextListener listener) {
        List<WeakReference<KCContextListener>> list = listeners.get(issue.getObjectId());
        if (list != null) {
            for (WeakReference<KCContextListener> ref : list) {
                // Matches by identity, so every reference to this listener is dropped, along with
                // any the garbage collector has cleared. The issue's list stays in the map even
                // when emptied.
                if (ref.get() == null || ref.get() == listener) {
                    list.remove(ref);
                }
            }
        }
    }

    /** The live listeners of this issue of the given type; dead references are dropped. */
    private synchronized <T> List<T> listenersOf(@Nullable KCIssue issue, Class<T> type) {
        // Results go into a fresh list, and the callers invoke them after this synchronized method
        // returns, so a listener may add or remove listeners from inside its callback.
        List<T> result = new ArrayList<>();
        // Download callbacks may carry a null issue; that yields an empty list, and no listener is
        // called.
        List<WeakReference<KCContextListener>> list = issue != null ? listeners.get(issue.getObjectId()) : null;
        if (list != null) {
            for (WeakReference<KCContextListener> ref : list) {
                KCContextListener listener = ref.get();
                if (listener == null) {
                    list.remove(ref);
                } else if (type.isInstance(listener)) {
                    result.add(type.cast(listener));
                }
            }
        }
        return result;
    }

    @Override
    public void contextDidChangeStatusOfIssue(@NonNull KCIssue issue, @NonNull KCIssue.Status status) {
        for (KCIssue.ContextListener l : listenersOf(issue, KCIssue.ContextListener.class)) {
            l.contextDidChangeStatusOfIssue(issue, status);
        }
    }

    @Override
    public void contextDidChangeStatusOfIssueRelease(@NonNull KCIssue issue, @NonNull KCIssueRelease issueRelease, @NonNull KCIssueRelease.Status status) {
        for (KCIssueRelease.ContextListener l : listenersOf(issue, KCIssueRelease.ContextListener.class)) {
            l.contextDidChangeStatusOfIssueRelease(issue, issueRelease, status);
        }
    }

    @Override
    public void contextWillStartDownloadingIssueRelease(@NonNull KCDownloadIssueReleaseOperation operation, @Nullable KCIssue issue, @Nullable KCIssueRelease release, @NonNull RequestContext requestContext) {
        for (KCDownloadIssueReleaseOperation.ContextListener l : listenersOf(issue, KCDownloadIssueReleaseOperation.ContextListener.class)) {
            l.contextWillStartDownloadingIssueRelease(operation, issue, release, requestContext);
        }
    }

    @Override
    public void contextDidFinishDownloadingIssueRelease(@NonNull KCDownloadIssueReleaseOperation operation, @Nullable KCIssue issue, @Nullable KCIssueRelease release, @NonNull RequestContext requestContext) {
        for (KCDownloadIssueReleaseOperation.ContextListener l : listenersOf(issue, KCDownloadIssueReleaseOperation.ContextListener.class)) {
            l.contextDidFinishDownloadingIssueRelease(operation, issue, release, requestContext);
        }
    }

    @Override
    public void contextDidPauseDownloadingIssueRelease(@NonNull KCDownloadIssueReleaseOperation operation, @Nullable KCIssue issue, @Nullable KCIssueRelease release, @NonNull RequestContext requestContext) {
        for (KCDownloadIssueReleaseOperation.ContextListener l : listenersOf(issue, KCDownloadIssueReleaseOperation.ContextListener.class)) {
            l.contextDidPauseDownloadingIssueRelease(operation, issue, release, requestContext);
        }
    }

    @Override
    public void contextDidFailToDownloadIssueRelease(@NonNull KCDownloadIssueReleaseOperation operation, @Nullable KCIssue issue, @Nullable KCIssueRelease release, @NonNull RequestContext requestContext) {
        for (KCDownloadIssueReleaseOperation.ContextListener l : listenersOf(issue, KCDownloadIssueReleaseOperation.ContextListener.class)) {
            l.contextDidFailToDownloadIssueRelease(operation, issue, release, requestContext);
        }
    }

    @Override
    public void contextDidProgressDownloadingIssueRelease(@NonNull KCDownloadIssueReleaseOperation operation, @Nullable KCIssue issue, @Nullable KCIssueRelease release, long downloadedBytes, long totalBytes, @NonNull RequestContext requestContext) {
        // Progress values pass through unchanged; nothing is throttled here, so each live listener
        // receives every progress call the context makes.
        for (KCDownloadIssueReleaseOperation.ContextListener l : listenersOf(issue, KCDownloadIssueReleaseOperation.ContextListener.class)) {
            l.contextDidProgressDownloadingIssueRelease(operation, issue, release, downloadedBytes, totalBytes, requestContext);
        }
    }
}
