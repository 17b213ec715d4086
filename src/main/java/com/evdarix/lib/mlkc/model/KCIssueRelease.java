/*
 * Stores one release's format, file paths, size and status, and drives its life cycle.
 * requestContent picks a download, an install or opening the reader from the status, and
 * removeContent deletes the files again. Status changes go through setStatus, which records them
 * in a shared map; onMainRealmChange later drains that map and notifies listeners on the main
 * thread. Downloads and installs are queued as operations on the KCContext, which later find the
 * release again by its objectId.
 */
package com.evdarix.lib.mlkc.model;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.KCContextListener;
import com.evdarix.lib.mlkc.context.RequestContext;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.operations.standard.KCDownloadIssueReleaseOperation;
import com.evdarix.lib.mlkc.operations.standard.KCInstallIssueReleaseOperation;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.KCFile;
import com.evdarix.lib.mlkc.utilities.general.KCRealm;
import com.evdarix.lib.mlkc.utilities.logger.Log;

import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.core.events.KSEvent;
import com.evdarix.mlks.reader.ReaderManager;
import io.reactivex.subjects.PublishSubject;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Realm model of one downloadable format of an issue. Like KCIssue, its logic lives in static
 * helpers taking the release, and status changes are sent to listeners by onMainRealmChange.
 */
public class KCIssueRelease extends RealmObject {

    @NonNull
    public static final String TAG = "KCIssueRelease";

    /**
     * The int values are stored through rawStatus.
     */
    public enum Status {
        /**
         * The numbers are what Realm stores, so changing one would make existing rows read as
         * another status.
         */
        NONE(0), DOWNLOADABLE(1), QUEUED(2), DOWNLOADING(3), PAUSED(4), DOWNLOADED(5), INSTALLING(6), AVAILABLE(7);

        public final int value;

        Status(int value) {
            this.value = value;
        }

        @NonNull
        public static Status fromInt(int value) {
            // Scans the eight constants in order. A value matching none, e.g. 9, falls through to
            // NONE rather than throwing.
            for (Status status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
            return NONE;
        }

        public int toInt() {
            return value;
        }
    }

    /**
     * Implemented by context listeners that want release status changes. onMainRealmChange calls
     * only listeners of this type, and only on the main thread.
     */
    public interface ContextListener extends KCContextListener {

        void contextDidChangeStatusOfIssueRelease(@NonNull KCIssue issue, @NonNull KCIssueRelease issueRelease, @NonNull Status status);
    }

    @NonNull
    public String objectId = "";

    public String format;

    public KCIssue parentIssue;

    /**
     * Holds Status.value, starting at NONE (0). Going through setStatus rather than setRawStatus
     * is what records a change for listeners.
     */
    @NonNull
    public Integer rawStatus = Status.NONE.toInt();

    @NonNull
    public Integer downloadAttempts = 0;

    /**
     * removeContent deletes whatever lies at this path and clears it, as it does for contentPath.
     */
    public String temporaryDownloadPath;

    public Long size;

    public Integer position;

    public String contentPath;

    /**
     * Maps objectId to the latest status not yet sent, as KCIssue does.
     */
    private static final Map<String, Status> pendingStatusChanges = Collections.synchronizedMap(new HashMap<String, Status>());

    /**
     * Download progress by objectId, as {received, total}. Kept out of Realm because it is
     * written on every progress tick, outside any transaction.
     */
    private static final Map<String, long[]> downloadProgresses = Collections.synchronizedMap(new HashMap<String, long[]>());

    @NonNull
    public static Status getStatus(@NonNull KCIssueRelease release) {
        return Status.fromInt(release.getRawStatus());
    }

    /**
     * The caller must hold a write transaction when the release is managed by Realm.
     */
    public static void setStatus(@NonNull KCIssueRelease release, @NonNull Status status) {
        // The old value is read first so that setting the same status again, e.g. DOWNLOADABLE
        // twice, records nothing. Changes are keyed by objectId, so two changes before the next
        // drain leave only the later status to be sent.
        final int oldValue = release.getRawStatus();
        release.setRawStatus(status.toInt());
        if (oldValue != status.toInt()) {
            pendingStatusChanges.put(release.getObjectId(), status);
        }
    }

    /**
     * Sends the recorded status changes to the ContextListeners, on the main thread, with the
     * release looked up again there.
     */
    public static void onMainRealmChange(@NonNull final KCContext context) {
        final Map<String, Status> changes;
        // The copy and clear happen under the map's own lock, which the synchronized wrapper also
        // uses. A setStatus from another thread therefore lands either in this batch or in the
        // next, never between the copy and the clear.
        synchronized (pendingStatusChanges) {
            changes = new HashMap<>(pendingStatusChanges);
            pendingStatusChanges.clear();
        }
        for (final Map.Entry<String, Status> change : changes.entrySet()) {
            // Each change gets its own main-thread task. Only the objectId crosses threads,
            // because a Realm object belongs to the thread that loaded it, so the task looks the
            // release up again there.
            context.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    final KCIssueRelease release = KCRealm.findFirst(Utils.getRealmInstance(), KCIssueRelease.class, change.getKey());
                    // A release deleted since the change, or one without an issue, is logged and
                    // skipped, because the listener callback takes both as non-null.
                    if (release == null || release.getParentIssue() == null) {
                        Log.w(TAG, "Failed to notify status change of release " + change.getKey() + ": release or issue not found");
                        return;
                    }
                    for (KCContextListener listener : context.getListeners()) {
                        if (listener instanceof ContextListener) {
                            ((ContextListener) listener).contextDidChangeStatusOfIssueRelease(release.getParentIssue(), release, change.getValue());
                        }
                    }
                }
            });
        }
    }

    @NonNull
    public static RealmResults<KCTicket> getTickets(@NonNull KCIssueRelease release) {
        // Matches tickets whose issueRelease link carries this release's objectId.
        return Utils.getRealmInstance().where(KCTicket.class).equalTo("issueRelease.objectId", release.getObjectId()).findAll();
    }

    @Nullable
    public static KCDownloadIssueReleaseOperation getCurrentDownloadOperation(@NonNull KCIssueRelease release) {
        // Returns the first pending download operation whose release id matches, or null.
        // requestContent uses a non-null result to avoid queuing a second download.
        for (KCDownloadIssueReleaseOperation operation : KCBaseOperation.getPendingOperations(KCDownloadIssueReleaseOperation.class)) {
            if (release.getObjectId().equals(operation.getReleaseObjectId())) {
                return operation;
            }
        }
        return null;
    }

    public static void setDownloadProgress(@NonNull KCContext context, @NonNull KCIssueRelease release, long received, long total) {
        // Replaces the last {received, total} pair for the release, e.g. {512000, 2048000} a
        // quarter of the way through. removeContent drops the entry.
        downloadProgresses.put(release.getObjectId(), new long[]{received, total});
    }

    /**
     * Starts what the release status calls for: a download when it can be downloaded, an install
     * once downloaded. Opening an available release is up to the app.
     */
    public static void requestContent(@NonNull KCContext context, @NonNull KCIssueRelease release, @NonNull RequestContext requestContext, @Nullable ImageView animatedImageView) {
        // NONE, QUEUED, DOWNLOADING and INSTALLING fall to the default branch and only log a
        // warning.
        final Status status = getStatus(release);
        switch (status) {
            case DOWNLOADABLE:
            case PAUSED:
                // A paused release gets a new download operation exactly like a downloadable one.
                // Calling twice while the first download is pending still queues only one.
                if (getCurrentDownloadOperation(release) == null) {
                    final KCDownloadIssueReleaseOperation operation = new KCDownloadIssueReleaseOperation(context, requestContext);
                    operation.releaseObjectId = release.getObjectId();
                    context.enqueueOperation(operation);
                }
                break;
            case DOWNLOADED:
                // Unlike the download branch, no pending install is checked for, so each call
                // queues another install operation.
                install(context, release, requestContext);
                break;
            case AVAILABLE:
                // An AVAILABLE release is opened in the reader by openReader.
                openReader(context, release, requestContext, animatedImageView);
                break;
            default:
                Log.w(TAG, "There is nothing to request on release " + release.getObjectId() + " with status " + status);
                break;
        }
    }

    /**
     * Opens an installed release in the reader from the current root activity, on the main
     * thread, and reports CORE_PRESENT_READER with the release under "release".
     */
    private static void openReader(@NonNull KCContext context, @NonNull KCIssueRelease release, @NonNull RequestContext requestContext, @Nullable ImageView animatedImageView) {
        // Only the objectId is captured, since the posted task runs on the main thread and must
        // look the release up again there, as onMainRealmChange does.
        final String objectId = release.getObjectId();
        new Handler(Looper.getMainLooper()).post(() -> {
            final Activity activity = context.getCurrentActivity();
            final KCIssueRelease localRelease = Utils.getRealmInstance().where(KCIssueRelease.class).equalTo("objectId", objectId).findFirst();
            final KCIssue issue = localRelease != null ? localRelease.getParentIssue() : null;
            // With no KSRootActivity in front, or with the release or its issue gone, nothing
            // opens and only a warning is logged.
            if (!(activity instanceof KSRootActivity) || issue == null) {
                Log.w(TAG, "Cannot open release " + objectId + ": no root activity or no issue");
                return;
            }
            final KSRootActivity rootActivity = (KSRootActivity) activity;
            final PublishSubject<KSEvent> events = rootActivity.getKSApplication().mKSEvents;
            // The reader call comes first, so subscribers receive CORE_PRESENT_READER only after
            // the reader was asked to open.
            ReaderManager.Companion.openReader(rootActivity.getAppConfiguration(), rootActivity, issue, localRelease, events, animatedImageView, requestContext);
            final Map<String, Object> infos = new HashMap<>();
            infos.put("release", localRelease);
            events.onNext(new KSEvent(KSEvent.Event.CORE_PRESENT_READER, infos));
        });
    }

    /**
     * Queues an install operation without checking the status. The operation gets only the
     * objectId and finds the release itself.
     */
    public static void install(@NonNull KCContext context, @NonNull KCIssueRelease release, @NonNull RequestContext requestContext) {
        final KCInstallIssueReleaseOperation operation = new KCInstallIssueReleaseOperation(context, requestContext);
        operation.setReleaseObjectId(release.getObjectId());
        context.enqueueOperation(operation);
    }

    /**
     * Deletes the downloaded and installed files, and takes the release back to DOWNLOADABLE, or
     * NONE when its issue is not owned.
     */
    public static void removeContent(@NonNull KCContext context, @NonNull KCIssueRelease release) {
        // Files are deleted first, outside any transaction. A null path is skipped, so a release
        // never downloaded only has its status reset.
        for (String path : new String[]{release.getContentPath(), release.getTemporaryDownloadPath()}) {
            if (path != null) {
                KCFile.deleteRecursive(context, path);
            }
        }
        downloadProgresses.remove(release.getObjectId());

        final Realm realm = Utils.getRealmInstance();
        // Joins a write transaction the caller already holds, or else opens and commits its own.
        // removeContent therefore works both inside a larger Realm write and on its own.
        final boolean ownTransaction = !realm.isInTransaction();
        if (ownTransaction) {
            realm.beginTransaction();
        }
        release.setContentPath(null);
        release.setTemporaryDownloadPath(null);
        final KCIssue issue = release.getParentIssue();
        // Example: a parent issue in status OWNED sends the release back to DOWNLOADABLE. Any
        // other issue status, or no issue at all, gives NONE.
        final boolean owned = issue != null && KCIssue.getStatus(issue) == KCIssue.Status.OWNED;
        // Listeners hear of this change at the next onMainRealmChange, not here.
        setStatus(release, owned ? Status.DOWNLOADABLE : Status.NONE);
        if (issue != null) {
            // The issue leaves the library whichever status was chosen.
            issue.setInLibrary(false);
        }
        if (ownTransaction) {
            realm.commitTransaction();
        }
    }

    public KCIssueRelease() {
        super();
    }

    @NonNull
    public String getObjectId() {
        return objectId;
    }

    @Nullable
    public String getFormat() {
        return format;
    }

    public void setFormat(@Nullable String format) {
        this.format = format;
    }

    @Nullable
    public KCIssue getParentIssue() {
        return parentIssue;
    }

    /**
     * The parent decides which issue removeContent takes out of the library and which issue the
     * status listeners receive.
     */
    public void setParentIssue(@Nullable KCIssue parentIssue) {
        this.parentIssue = parentIssue;
    }

    @NonNull
    public Integer getRawStatus() {
        return rawStatus;
    }

    public void setRawStatus(@NonNull Integer rawStatus) {
        this.rawStatus = rawStatus;
    }

    @NonNull
    public Integer getDownloadAttempts() {
        return downloadAttempts;
    }

    public void setDownloadAttempts(@NonNull Integer downloadAttempts) {
        this.downloadAttempts = downloadAttempts;
    }

    @Nullable
    public String getTemporaryDownloadPath() {
        return temporaryDownloadPath;
    }

    public void setTemporaryDownloadPath(@Nullable String temporaryDownloadPath) {
        this.temporaryDownloadPath = temporaryDownloadPath;
    }

    @Nullable
    public Long getSize() {
        return size;
    }

    public void setSize(@Nullable Long size) {
        this.size = size;
    }

    @Nullable
    public Integer getPosition() {
        return position;
    }

    public void setPosition(@Nullable Integer position) {
        this.position = position;
    }

    @Nullable
    public String getContentPath() {
        return contentPath;
    }

    public void setContentPath(@Nullable String contentPath) {
        this.contentPath = contentPath;
    }
}
