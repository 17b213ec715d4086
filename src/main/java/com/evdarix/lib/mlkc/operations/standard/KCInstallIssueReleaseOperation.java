/*
 * Moves one release through installation in Realm, using the Foundation library's CompleteArchive
 * to unpack. execute() looks the release up by object id and marks it in a first transaction. It
 * then unpacks outside any transaction and deletes the archive whatever happened. A second
 * transaction records the outcome before success or failure is reported.
 */
package com.evdarix.lib.mlkc.operations.standard;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.foundation.CompleteArchive;
import com.evdarix.foundation.Foundation;
import com.evdarix.foundation.Release;
import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.RequestContext;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.KCRealm;
import com.evdarix.lib.mlkc.utilities.logger.Log;

import io.realm.Realm;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Installs a downloaded release: unpacks the download.complete archive of its download folder
 * into that folder, which becomes its content path, then deletes the archive. The release is
 * INSTALLING meanwhile and AVAILABLE after; when unpacking fails the archive is deleted and the
 * release PAUSED, so that requesting it downloads it again.
 */
public class KCInstallIssueReleaseOperation extends KCBaseOperation<KCInstallIssueReleaseOperation, KCInstallIssueReleaseOperation.Response> {

    public static final String TAG = KCInstallIssueReleaseOperation.class.getSimpleName();

    public static class Response {
    }

    /**
     * Kept for callers that need the request this install belongs to; nothing in this operation
     * reads it.
     */
    public final RequestContext requestContext;

    private String releaseObjectId;

    public KCInstallIssueReleaseOperation(@NonNull KCContext context, @NonNull RequestContext requestContext) {
        super(context, Worker.BACKGROUND);
        this.requestContext = requestContext;
    }

    @Nullable
    public String getReleaseObjectId() {
        return releaseObjectId;
    }

    public void setReleaseObjectId(@Nullable String releaseObjectId) {
        this.releaseObjectId = releaseObjectId;
    }

    @Override
    public void execute() {
        // The same Realm instance and managed release are used by both transactions below, so
        // every status write goes to the object read here.
        final Realm realm = Utils.getRealmInstance();
        final KCIssueRelease release = releaseObjectId != null ? KCRealm.findFirst(realm, KCIssueRelease.class, releaseObjectId) : null;
        // A missing id, release or download folder ends the operation before any status changes.
        if (release == null || release.getTemporaryDownloadPath() == null) {
            triggerFailure(TAG, "Cannot install release " + releaseObjectId + ": release or download not found");
            return;
        }
        final String folder = release.getTemporaryDownloadPath();
        final File archive = new File(folder, "download.complete");

        // INSTALLING is committed before the unpack starts, so it is visible for as long as the
        // unpack runs.
        realm.beginTransaction();
        KCIssueRelease.setStatus(release, KCIssueRelease.Status.INSTALLING);
        realm.commitTransaction();

        Release unpacked = null;
        try {
            // A null return from unpackTo, like a missing archive, counts as failure below.
            unpacked = new CompleteArchive(Foundation.createContext(mKCCtx.getAndroidContext()), archive).unpackTo(folder);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Missing archive " + archive, e);
        }
        // The archive is deleted on success and on failure alike, so a failed install leaves
        // nothing to unpack again.
        archive.delete();

        realm.beginTransaction();
        if (unpacked != null) {
            release.setContentPath(folder);
            // Clearing the download path leaves the folder recorded only as the content path.
            release.setTemporaryDownloadPath(null);
            KCIssueRelease.setStatus(release, KCIssueRelease.Status.AVAILABLE);
        } else {
            KCIssueRelease.setStatus(release, KCIssueRelease.Status.PAUSED);
        }
        realm.commitTransaction();

        if (unpacked != null) {
            triggerSuccess(new Response());
        } else {
            triggerFailure(TAG, "Failed to unpack " + archive);
        }
    }

    @Override
    public void finish() {
    }
}
