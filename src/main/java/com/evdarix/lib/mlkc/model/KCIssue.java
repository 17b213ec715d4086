/*
 * Persists a periodical issue as a Realm object and hosts the static logic that drives it:
 * deriving its purchase status, picking which release to open, and starting purchase, content or
 * summary operations. requestContent and removeContent first hop onto the context's background
 * looper, re-querying the issue by objectId there, because a Realm object cannot cross threads.
 * Status writes go through setStatus, which records real changes in a shared pending map keyed by
 * objectId. onMainRealmChange later drains that map and posts one notification per issue to
 * ContextListener instances on the main handler.
 */
package com.evdarix.lib.mlkc.model;

import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.KCContextListener;
import com.evdarix.lib.mlkc.context.RequestContext;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.operations.standard.KCDownloadIssueReleaseOperation;
import com.evdarix.lib.mlkc.operations.standard.KCFetchRemoteSummaryOperation;
import com.evdarix.lib.mlkc.operations.standard.KCInstallIssueReleaseOperation;
import com.evdarix.lib.mlkc.operations.standard.KCPurchaseProductOperation;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.KCRealm;
import com.evdarix.lib.mlkc.utilities.logger.Log;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.com_evdarix_lib_mlkc_model_KCIssueRealmProxyInterface;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The public fields are the Realm-persisted columns. The realmGet$/realmSet$ pairs satisfy the
 * Realm proxy interface, so on a managed instance Realm's generated proxy serves the data rather
 * than these fields.
 */
public class KCIssue extends RealmObject implements com_evdarix_lib_mlkc_model_KCIssueRealmProxyInterface {

    @NonNull
    public static final String TAG = "KCIssue";

    /**
     * Mirrors the int stored in rawStatus. value is what gets persisted and label is what toString
     * prints.
     */
    public enum Status {
        NONE(0, "none"),
        PURCHASABLE(1, "purchasable"),
        PURCHASING(2, "purchasing"),
        OWNED(3, "owned");

        public final int value;

        public final String label;

        private Status(int value, String label) {
            this.value = value;
            this.label = label;
        }

        /**
         * Any number outside 1..3 maps to NONE, so a stored 0, a negative or an unknown future
         * value such as 7 all read back as NONE rather than failing.
         */
        public static @NonNull
        Status fromInt(int value) {
            switch (value) {
                case 1:
                    return PURCHASABLE;
                case 2:
                    return PURCHASING;
                case 3:
                    return OWNED;
                default:
                    return NONE;
            }
        }

        public int toInt() {
            return value;
        }

        @Override
        public @NonNull
        String toString() {
            return label;
        }
    }

    /**
     * Receives status changes from notifyStatusChanged, which calls it from a Runnable posted to
     * the context's main handler, with the issue re-read on that thread.
     */
    public interface ContextListener extends KCContextListener {

        void contextDidChangeStatusOfIssue(@NonNull KCIssue issue, @NonNull Status status);
    }

    /**
     * Key for every lookup in this class: release, add-in and preview queries, the pending status
     * map and the cross-thread re-queries.
     */
    @NonNull
    public String objectId = "";

    /**
     * Inserted into the cover image URLs and into the removeContent warning.
     */
    public String mid = "";

    public Boolean inCatalog = false;

    /**
     * Used by isTheMostRecentIssue to find sibling issues, and by toString for the title name.
     */
    public KCVersion parentVersion;

    /**
     * hasRight, isPreview and the add-in parent's hasRight are the inputs that make computeStatus
     * return OWNED.
     */
    public Boolean hasRight = false;

    public Boolean hasRightFromCatalog = false;

    public Boolean inLibrary = false;

    /**
     * year, month and day only appear in toString, and only when number is null or 0.
     */
    public Integer year;

    public Integer month;

    public Integer day;

    public Boolean isAddIn = false;

    /**
     * Sort key for isTheMostRecentIssue. The newest date wins.
     */
    public Date date;

    public Integer purchaseAttempts = 0;

    public Integer purchaseSuccesses = 0;

    public Boolean isFree = false;

    /**
     * Persisted Status.value. Read it through getStatus and write it through setStatus so that
     * changes get recorded.
     */
    public Integer rawStatus = Status.NONE.toInt();

    public Boolean isPreview = false;

    public String name;

    public Integer number;

    /**
     * Matched against KCProduct.productIdentifier by getProduct. A null value means the issue can
     * never become PURCHASABLE.
     */
    public String productIdentifier;

    public Integer position;

    @NonNull
    public Integer numberOfArticles = 0;

    public KCIssue addInParentIssue;

    public KCIssue previewParentIssue;

    public String rawUserInfo;

    /**
     * Snapshot of an issue's new status, keyed by objectId so it can be replayed on another thread
     * without holding the Realm object.
     */
    public static class StatusChange {

        public final String objectId;

        public final Status status;

        public StatusChange(@NonNull String objectId, @NonNull Status status) {
            this.objectId = objectId;
            this.status = status;
        }
    }

    /**
     * Raw map from objectId to StatusChange, created lazily by getPendingStatusChanges. Because it
     * is keyed by objectId, a later change for the same issue replaces the earlier one, so only
     * the last status per issue is notified.
     */
    public static Map pendingStatusChanges;

    public KCIssue() {
        super();
    }

    /**
     * @param mid Identifiant de la parution.
     * @return L'URL de la vignette de couverture.
     */
    public static @NonNull
    String coverThumbnail(@NonNull String mid) {
        return "https://static.kiosk.example/thumbnail/issue/" + mid + "/front/catalog-cover-thumbnail.jpeg";
    }

    /**
     * Enqueues a purchase operation only when the settings report a Google-account-based device
     * id. Otherwise this call only asks the context to update the device id and enqueues nothing.
     */
    public static void purchase(@NonNull KCContext context, @NonNull KCIssue issue, @NonNull RequestContext requestContext) {
        if (context.getSettings().isGoogleAccountDeviceId()) {
            final KCPurchaseProductOperation operation = new KCPurchaseProductOperation(context, requestContext);
            operation.setProductIdentifier(issue.getProductIdentifier());
            operation.setIssueObjectId(issue.getObjectId());
            context.enqueueOperation(operation);
        } else {
            context.updateDeviceIdFromGoogleAccount();
        }
    }

    /**
     * Runs only on the background looper. From any other thread it posts itself there and passes
     * the objectId, not the issue, then re-fetches a thread-local copy. If the issue has vanished
     * by then, it logs an error and does nothing.
     */
    public static void requestContent(@NonNull final KCContext context, @NonNull final KCIssue issue, @Nullable final String format, @NonNull final RequestContext requestContext, @Nullable final ImageView animatedImageView) {
        if (context.getBackgroundHandler().getLooper() != Looper.myLooper()) {
            final String objectId = issue.getObjectId();
            context.getBackgroundHandler().post(new Runnable() {
                @Override
                public void run() {
                    final KCIssue localIssue = Utils.getRealmInstance().where(KCIssue.class).equalTo("objectId", objectId).findFirst();
                    if (localIssue != null) {
                        KCIssue.requestContent(context, localIssue, format, requestContext, animatedImageView);
                    } else {
                        Log.e(TAG, "Error when requesting issue content: could not find issue in background worker.");
                    }
                }
            });
        } else {
            // The release is non-null only if it is AVAILABLE or DOWNLOADED, so NONE and
            // PURCHASABLE issues open content that is already present. A PURCHASABLE issue with no
            // such release triggers purchase instead.
            final KCIssueRelease release = KCIssue.getIssueReleaseToOpenOrInstall(context, issue, format);
            final Status status = KCIssue.getStatus(issue);

            switch (status) {
                case NONE:
                    if (release != null) {
                        KCIssueRelease.requestContent(context, release, requestContext, animatedImageView);
                    } else {
                        Log.w(TAG, "There is nothing to request on issue with status: " + status);
                    }
                    break;

                case PURCHASABLE:
                    if (release != null) {
                        KCIssueRelease.requestContent(context, release, requestContext, animatedImageView);
                    } else {
                        purchase(context, issue, requestContext);
                    }
                    break;

                case PURCHASING:
                    Log.w(TAG, "There is nothing to request on purchasing issue.");
                    break;

                // For an owned issue the release is taken regardless of its own status, either the
                // one with the requested format or the default chosen by settings order. The
                // KCIssueRelease side decides whether to open, download or install it.
                case OWNED:
                    if (format != null) {
                        final KCIssueRelease specifiedFormatRelease = KCIssue.getReleaseWithFormat(issue, format);
                        if (specifiedFormatRelease != null) {
                            KCIssueRelease.requestContent(context, specifiedFormatRelease, requestContext, animatedImageView);
                        } else {
                            Log.w(TAG, "Cannot request content on issue because there is no release with the requested format: " + format);
                        }
                    } else {
                        final KCIssueRelease defaultRelease = KCIssue.getDefaultRelease(context, issue);
                        if (defaultRelease != null) {
                            KCIssueRelease.requestContent(context, defaultRelease, requestContext, animatedImageView);
                        } else {
                            Log.w(TAG, "Cannot request content on issue because there is no default release associated with it");
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Uses the same thread hop as requestContent. A null format touches every release of the
     * issue, and a non-null format touches only releases whose format equals it. A warning is
     * logged if no release produced a removal.
     */
    public static void removeContent(@NonNull final KCContext context, @NonNull final KCIssue issue, @Nullable final String format) {
        if (context.getBackgroundHandler().getLooper() != Looper.myLooper()) {
            final String objectId = issue.getObjectId();
            context.getBackgroundHandler().post(new Runnable() {
                @Override
                public void run() {
                    final KCIssue localIssue = Utils.getRealmInstance().where(KCIssue.class).equalTo("objectId", objectId).findFirst();
                    if (localIssue != null) {
                        KCIssue.removeContent(context, localIssue, format);
                    } else {
                        Log.e(TAG, "Error when removing issue content: could not find issue in background worker.");
                    }
                }
            });
        } else {
            boolean isContentRemoved = false;
            for (KCIssueRelease release : KCIssue.getReleases(issue)) {
                KCIssueRelease.Status releaseStatus = KCIssueRelease.getStatus(release);

                if (format != null && !format.equals(release.getFormat())) {
                    continue;
                }

                // Idle releases are removed directly. Queued or downloading ones are removed only
                // when a pending download operation for that release id exists: the operation is
                // cancelled first, then the content is removed.
                switch (releaseStatus) {
                    case AVAILABLE:
                    case DOWNLOADED:
                    case PAUSED:
                        KCIssueRelease.removeContent(context, release);
                        isContentRemoved = true;
                        break;
                    case DOWNLOADING:
                    case QUEUED:
                        final List<KCDownloadIssueReleaseOperation> downloadIssueReleaseOperations = KCBaseOperation.getPendingOperations(KCDownloadIssueReleaseOperation.class);
                        for (KCDownloadIssueReleaseOperation downloadIssueReleaseOperation : downloadIssueReleaseOperations) {
                            final String downloadIssueReleaseOperationId = downloadIssueReleaseOperation.getReleaseObjectId();
                            if (downloadIssueReleaseOperationId != null && downloadIssueReleaseOperationId.equals(release.getObjectId())) {
                                downloadIssueReleaseOperation.cancel();
                                KCIssueRelease.removeContent(context, release);
                                isContentRemoved = true;
                            }
                        }
                        break;
                    // Content is not removed during an install. The pending install operation gets
                    // a listener that removes it once the install ends, on success or failure. The
                    // flag is set now even though removal happens later.
                    case INSTALLING:
                        final String releaseObjectId = release.getObjectId();

                        final List<KCInstallIssueReleaseOperation> installIssueReleaseOperations = KCBaseOperation.getPendingOperations(KCInstallIssueReleaseOperation.class);
                        for (KCInstallIssueReleaseOperation instalIssueReleaseOperation : installIssueReleaseOperations) {
                            final String instalIssueReleaseOperationId = instalIssueReleaseOperation.getReleaseObjectId();
                            if (instalIssueReleaseOperationId != null && instalIssueReleaseOperationId.equals(release.getObjectId())) {
                                // Remove the release content once the installation has ended, whatever its outcome.
                                instalIssueReleaseOperation.setListener(new KCBaseOperation.Listener<KCInstallIssueReleaseOperation, KCInstallIssueReleaseOperation.Response>() {

                                    // Looks the release up again by objectId instead of reusing
                                    // the captured release object, and silently skips it if it no
                                    // longer exists.
                                    private void removeReleaseContent(KCContext context, String releaseObjectId) {
                                        final KCIssueRelease releaseTemp = Utils.getRealmInstance().where(KCIssueRelease.class).equalTo("objectId", releaseObjectId).findFirst();
                                        if (releaseTemp != null) {
                                            KCIssueRelease.removeContent(context, releaseTemp);
                                        }
                                    }

                                    @Override
                                    public void onSuccess(KCInstallIssueReleaseOperation self, KCInstallIssueReleaseOperation.Response response) {
                                        removeReleaseContent(context, releaseObjectId);
                                    }

                                    @Override
                                    public void onFailure(KCInstallIssueReleaseOperation self, KCBaseOperation.Error error) {
                                        removeReleaseContent(context, releaseObjectId);
                                    }
                                });
                                isContentRemoved = true;
                            }
                        }

                        break;
                    // Nothing is on disk for a downloadable release, so "removing" it only takes
                    // the issue out of the library, inside its own write transaction.
                    case DOWNLOADABLE:
                        final Realm realm = Utils.getRealmInstance();
                        realm.beginTransaction();
                        issue.setInLibrary(false);
                        realm.commitTransaction();
                        isContentRemoved = true;
                        break;
                    case NONE:
                    default:
                        break;
                }
            }
            if (!isContentRemoved) {
                Log.w(TAG, "There is no release content to remove for issue " + issue.getMid() + " (number of releases: " + KCIssue.getReleases(issue).size() + ")");
            }
        }
    }

    /**
     * The cover, cover and coverLarge helpers build the same path from the issue's mid and differ
     * only in the file name suffix. They make no network or database call.
     */
    @NonNull
    public static String coverThumbnail(@NonNull KCIssue issue) {
        return "https://static.kiosk.example/thumbnail/issue/" + issue.getMid() + "/front/catalog-cover-thumbnail.jpeg";
    }

    @NonNull
    public static String cover(@NonNull KCIssue issue) {
        return "https://static.kiosk.example/thumbnail/issue/" + issue.getMid() + "/front/catalog-cover.jpeg";
    }

    @NonNull
    public static String coverLarge(@NonNull KCIssue issue) {
        return "https://static.kiosk.example/thumbnail/issue/" + issue.getMid() + "/front/catalog-cover-large.jpeg";
    }

    /**
     * Writes rawStatus directly, so when the issue is managed it must be called inside a write
     * transaction. A change is recorded only when the int actually differs: setting OWNED on an
     * OWNED issue queues nothing.
     */
    public static void setStatus(@NonNull final KCIssue issue, @NonNull final Status newStatus) {
        int oldStatusAsInt = issue.getRawStatus();
        issue.setRawStatus(newStatus.toInt());
        // Avoid notifying a status change when the status has not changed at all.
        if (oldStatusAsInt != newStatus.toInt()) {
            recordStatusChange(new StatusChange(issue.getObjectId(), newStatus));
        }
    }

    /**
     * Locks on the same map instance used by onMainRealmChange, so a put cannot interleave with
     * the copy-and-clear done there.
     */
    public static void recordStatusChange(@NonNull StatusChange statusChange) {
        synchronized (KCIssue.getPendingStatusChanges()) {
            KCIssue.getPendingStatusChanges().put(statusChange.objectId, statusChange);
        }
    }

    /**
     * Class-level synchronized so that concurrent first calls cannot create two different maps.
     */
    public static synchronized Map getPendingStatusChanges() {
        if (pendingStatusChanges == null) {
            pendingStatusChanges = Collections.synchronizedMap(new HashMap());
        }
        return pendingStatusChanges;
    }

    public static
    @NonNull
    RealmResults<KCIssue> getAddIns(@NonNull KCIssue issue) {
        // Add-ins are the issues whose addInParentIssue points to this issue's objectId.
        return Utils.getRealmInstance().where(KCIssue.class).equalTo("addInParentIssue.objectId", issue.getObjectId()).findAll();
    }

    public static
    @Nullable
    KCIssue getPreview(@NonNull KCIssue issue) {
        // Returns the first issue whose previewParentIssue is this one. Any further previews are
        // ignored.
        return Utils.getRealmInstance().where(KCIssue.class).equalTo("previewParentIssue.objectId", issue.getObjectId()).findFirst();
    }

    public static
    @Nullable
    KCProduct getProduct(@NonNull KCIssue issue) {
        final String productIdentifier = issue.getProductIdentifier();
        if (productIdentifier == null) {
            return null;
        }
        return Utils.getRealmInstance().where(KCProduct.class).equalTo("productIdentifier", productIdentifier).findFirst();
    }

    public static
    @NonNull
    Status getStatus(@NonNull KCIssue issue) {
        return Status.fromInt(issue.getRawStatus());
    }

    /**
     * Derives the status in priority order. OWNED comes first if the issue has a right, is a
     * preview, or is an add-in whose parent has a right. Otherwise it is PURCHASABLE if its
     * product exists with VALID status, else NONE. Example: hasRight false, not a preview, no
     * add-in parent, product VALID gives PURCHASABLE.
     */
    public static void computeStatus(@NonNull KCIssue issue) {
        final Status initialIssueStatus = KCIssue.getStatus(issue);

        Status newIssueStatus;
        if (issue.getHasRight() || issue.getIsPreview() || (issue.getAddInParentIssue() != null && issue.getAddInParentIssue().getHasRight())) {
            newIssueStatus = Status.OWNED;
        } else {
            newIssueStatus = Status.NONE;
        }

        if (newIssueStatus == Status.NONE) {
            final KCProduct product = KCIssue.getProduct(issue);
            if (product != null && KCProduct.getStatus(product) == KCProduct.Status.VALID) {
                newIssueStatus = Status.PURCHASABLE;
            }
        }

        if (initialIssueStatus != newIssueStatus) {
            KCIssue.setStatus(issue, newIssueStatus);
        }

        // Keeps release statuses consistent with ownership. Losing OWNED demotes DOWNLOADABLE
        // releases to NONE, and gaining it promotes NONE releases to DOWNLOADABLE. Releases in any
        // other status, for example DOWNLOADED, are left alone.
        if (KCIssue.getStatus(issue) != Status.OWNED) {
            for (KCIssueRelease issueRelease : KCIssue.getReleases(issue)) {
                if (KCIssueRelease.getStatus(issueRelease) == KCIssueRelease.Status.DOWNLOADABLE) {
                    KCIssueRelease.setStatus(issueRelease, KCIssueRelease.Status.NONE);
                }
            }
        } else {
            for (KCIssueRelease issueRelease : KCIssue.getReleases(issue)) {
                if (KCIssueRelease.getStatus(issueRelease) == KCIssueRelease.Status.NONE) {
                    KCIssueRelease.setStatus(issueRelease, KCIssueRelease.Status.DOWNLOADABLE);
                }
            }
        }
    }

    public static void fetchSummary(@NonNull KCContext context, @NonNull KCIssue issue) {
        final KCFetchRemoteSummaryOperation operation = new KCFetchRemoteSummaryOperation(context);
        operation.setIssueObjectId(issue.getObjectId());
        context.enqueueOperation(operation);
    }

    public static @NonNull
    RealmResults<KCIssueRelease> getReleases(@NonNull KCIssue issue) {
        return Utils.getRealmInstance().where(KCIssueRelease.class).equalTo("parentIssue.objectId", issue.getObjectId()).findAll();
    }

    public static
    @Nullable
    KCIssueRelease getReleaseWithFormat(@NonNull KCIssue issue, @NonNull String format) {
        return Utils.getRealmInstance().where(KCIssueRelease.class).equalTo("parentIssue.objectId", issue.getObjectId()).equalTo("format", format).findFirst();
    }

    public static
    @Nullable
    KCIssueRelease getFirstReleaseWithStatus(@NonNull KCIssue issue, @NonNull KCIssueRelease.Status status) {
        // rawStatus is stored as an Integer column, so the enum is converted to its int before the
        // equality query.
        return Utils.getRealmInstance().where(KCIssueRelease.class).equalTo("parentIssue.objectId", issue.getObjectId()).equalTo("rawStatus", Integer.valueOf(status.toInt())).findFirst();
    }

    /**
     * Tries the formats in the order the settings list them and returns the first one that has a
     * release. Example: formats ["pdf", "html"] with only an html release gives the html release.
     * A null list or no match gives null.
     */
    public static
    @Nullable
    KCIssueRelease getDefaultRelease(@NonNull KCContext context, @NonNull KCIssue issue) {
        KCIssueRelease defaultRelease = null;

        List<String> sortedReleaseFormats = context.getSettings().getReleaseFormats();
        if (sortedReleaseFormats != null) {
            for (String format : sortedReleaseFormats) {
                defaultRelease = getReleaseWithFormat(issue, format);
                if (defaultRelease != null) {
                    break;
                }
            }
        }

        return defaultRelease;
    }

    /**
     * Picks the release with the given format, or the default one when format is null, then
     * discards it unless it is AVAILABLE or DOWNLOADED. A DOWNLOADABLE default release therefore
     * yields null here.
     */
    public static
    @Nullable
    KCIssueRelease getIssueReleaseToOpenOrInstall(@NonNull KCContext context, @NonNull KCIssue issue, @Nullable String format) {
        KCIssueRelease release = null;

        if (format != null) {
            release = getReleaseWithFormat(issue, format);
            if (release != null) {
                final KCIssueRelease.Status status = KCIssueRelease.getStatus(release);
                if (status != KCIssueRelease.Status.AVAILABLE && status != KCIssueRelease.Status.DOWNLOADED) {
                    release = null;
                }
            }
        } else {
            release = getDefaultRelease(context, issue);
            if (release != null) {
                final KCIssueRelease.Status status = KCIssueRelease.getStatus(release);
                if (status != KCIssueRelease.Status.AVAILABLE && status != KCIssueRelease.Status.DOWNLOADED) {
                    release = null;
                }
            }
        }

        return release;
    }

    /**
     * @return TRUE si l'issue fournie est la plus "récente" de sa version; sinon FALSE.
     */
    public static boolean isTheMostRecentIssue(@NonNull KCIssue issue) {
        boolean isTheMostRecent = false;

        if (issue.getParentVersion() != null) {
            final RealmResults<KCIssue> issuesOfParent = Utils.getRealmInstance().where(KCIssue.class).equalTo("parentVersion.objectId", issue.getParentVersion().getObjectId()).findAll().sort("date", Sort.DESCENDING);
            if (!issuesOfParent.isEmpty()) {
                final KCIssue recentIssue = issuesOfParent.first();
                isTheMostRecent = recentIssue.getObjectId().equals(issue.getObjectId());
            }
        }

        return isTheMostRecent;
    }

    @Override
    @NonNull
    public String toString() {
        // Starts from the parent title name when one is set, otherwise from an empty string, so
        // the result may begin with a space.
        String title = "";
        if (getParentVersion() != null && getParentVersion().getParentTitle() != null && !TextUtils.isEmpty(getParentVersion().getParentTitle().getName())) {
            title = getParentVersion().getParentTitle().getName();
        }
        // A number of null or 0 switches to a zero-padded year-month-day suffix. A null locale
        // means no localization is applied to the digits. Otherwise the number is appended, for
        // example " n°12".
        if (getNumber() == null || getNumber() == 0) {
            title += String.format((Locale) null, " %04d-%02d-%02d", getYear(), getMonth(), getDay());
        } else {
            title += " n°" + getNumber().toString();
        }
        return title;
    }

    /**
     * Only the objectId and status cross to the main thread, where the issue is re-read from that
     * thread's Realm. If the issue was deleted meanwhile, a warning is logged and no listener is
     * called.
     */
    public static void notifyStatusChanged(@NonNull KCContext context, @NonNull final String objectId, @NonNull final Status newStatus) {
        context.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                final KCIssue issue = KCRealm.findFirst(Utils.getRealmInstance(), KCIssue.class, objectId);
                if (issue == null) {
                    Log.w(TAG, "Failed to notify issue status change because issue (objectId=" + objectId + " status=" + newStatus + ") is null");
                    return;
                }
                for (KCContextListener listener : context.getListeners()) {
                    if (listener instanceof ContextListener) {
                        ((ContextListener) listener).contextDidChangeStatusOfIssue(issue, newStatus);
                    }
                }
            }
        });
    }

    /**
     * Copies and clears the pending map atomically under its lock, so changes recorded from now on
     * wait for the next call. Each copied change becomes one Runnable posted to the main handler,
     * and listeners therefore run later, not inside this lock.
     */
    public static void onMainRealmChange(@NonNull KCContext context) {
        Map statusChangeMap;

        synchronized (KCIssue.getPendingStatusChanges()) {
            statusChangeMap = new HashMap(KCIssue.getPendingStatusChanges());
            KCIssue.getPendingStatusChanges().clear();

            for (Object value : statusChangeMap.values()) {
                StatusChange statusChange = (StatusChange) value;

                KCIssue.notifyStatusChanged(context, statusChange.objectId, statusChange.status);
            }
        }
    }

    /**
     * The typed getters and setters below delegate to the realmGet$/realmSet$ methods, so the same
     * code works on managed and unmanaged instances. Annotations state which columns are expected
     * to be non-null.
     */
    @NonNull
    public String getObjectId() {
        return realmGet$objectId();
    }

    @NonNull
    public String getMid() {
        return realmGet$mid();
    }

    @Nullable
    public String getName() {
        return realmGet$name();
    }

    @Nullable
    public String getProductIdentifier() {
        return realmGet$productIdentifier();
    }

    @Nullable
    public KCVersion getParentVersion() {
        return realmGet$parentVersion();
    }

    @NonNull
    public Boolean getHasRight() {
        return realmGet$hasRight();
    }

    @NonNull
    public Boolean getHasRightFromCatalog() {
        return realmGet$hasRightFromCatalog();
    }

    @NonNull
    public Boolean getInCatalog() {
        return realmGet$inCatalog();
    }

    @NonNull
    public Boolean getInLibrary() {
        return realmGet$inLibrary();
    }

    @NonNull
    public Boolean getIsAddIn() {
        return realmGet$isAddIn();
    }

    @NonNull
    public Boolean getIsFree() {
        return realmGet$isFree();
    }

    @NonNull
    public Boolean getIsPreview() {
        return realmGet$isPreview();
    }

    @Nullable
    public KCIssue getAddInParentIssue() {
        return realmGet$addInParentIssue();
    }

    @Nullable
    public KCIssue getPreviewParentIssue() {
        return realmGet$previewParentIssue();
    }

    @Nullable
    public Date getDate() {
        return realmGet$date();
    }

    @Nullable
    public Integer getYear() {
        return realmGet$year();
    }

    @Nullable
    public Integer getMonth() {
        return realmGet$month();
    }

    @Nullable
    public Integer getDay() {
        return realmGet$day();
    }

    @Nullable
    public Integer getNumber() {
        return realmGet$number();
    }

    @NonNull
    public Integer getPurchaseAttempts() {
        return realmGet$purchaseAttempts();
    }

    @NonNull
    public Integer getPurchaseSuccesses() {
        return realmGet$purchaseSuccesses();
    }

    @Nullable
    public Integer getPosition() {
        return realmGet$position();
    }

    @NonNull
    public Integer getNumberOfArticles() {
        return realmGet$numberOfArticles();
    }

    @NonNull
    public Integer getRawStatus() {
        return realmGet$rawStatus();
    }

    @Nullable
    public String getRawUserInfo() {
        return realmGet$rawUserInfo();
    }

    /**
     * Like all Realm writes, these setters require an open write transaction when called on a
     * managed issue.
     */
    public void setParentVersion(@Nullable KCVersion version) {
        realmSet$parentVersion(version);
    }

    public void setHasRight(@NonNull Boolean hasRight) {
        realmSet$hasRight(hasRight);
    }

    public void setHasRightFromCatalog(@NonNull Boolean hasRightFromCatalog) {
        realmSet$hasRightFromCatalog(hasRightFromCatalog);
    }

    public void setInCatalog(@NonNull Boolean inCatalog) {
        realmSet$inCatalog(inCatalog);
    }

    public void setInLibrary(@NonNull Boolean inLibrary) {
        realmSet$inLibrary(inLibrary);
    }

    public void setIsAddIn(@NonNull Boolean isAddIn) {
        realmSet$isAddIn(isAddIn);
    }

    public void setIsFree(@NonNull Boolean isFree) {
        realmSet$isFree(isFree);
    }

    public void setIsPreview(@NonNull Boolean isPreview) {
        realmSet$isPreview(isPreview);
    }

    public void setAddInParentIssue(@Nullable KCIssue addInParentIssue) {
        realmSet$addInParentIssue(addInParentIssue);
    }

    public void setPreviewParentIssue(@Nullable KCIssue previewParentIssue) {
        realmSet$previewParentIssue(previewParentIssue);
    }

    public void setDate(@Nullable Date date) {
        realmSet$date(date);
    }

    public void setYear(@Nullable Integer year) {
        realmSet$year(year);
    }

    public void setMonth(@Nullable Integer month) {
        realmSet$month(month);
    }

    public void setDay(@Nullable Integer day) {
        realmSet$day(day);
    }

    public void setNumber(@Nullable Integer number) {
        realmSet$number(number);
    }

    public void setPurchaseAttempts(@NonNull Integer purchaseAttempts) {
        realmSet$purchaseAttempts(purchaseAttempts);
    }

    public void setPurchaseSuccesses(@NonNull Integer purchaseSuccesses) {
        realmSet$purchaseSuccesses(purchaseSuccesses);
    }

    public void setPosition(@Nullable Integer position) {
        realmSet$position(position);
    }

    public void setNumberOfArticles(@NonNull Integer numberOfArticles) {
        realmSet$numberOfArticles(numberOfArticles);
    }

    public void setName(@Nullable String name) {
        realmSet$name(name);
    }

    public void setProductIdentifier(@Nullable String productIdentifier) {
        realmSet$productIdentifier(productIdentifier);
    }

    public void setRawStatus(@NonNull Integer rawStatus) {
        realmSet$rawStatus(rawStatus);
    }

    public void setRawUserInfo(@Nullable String rawUserInfo) {
        realmSet$rawUserInfo(rawUserInfo);
    }

    public void setMid(@NonNull String mid) {
        realmSet$mid(mid);
    }

    /**
     * Plain field accessors used by an unmanaged instance. On a managed object the Realm proxy
     * overrides them and the fields are not read.
     */
    @Override
    public KCIssue realmGet$addInParentIssue() {
        return this.addInParentIssue;
    }

    @Override
    public Date realmGet$date() {
        return this.date;
    }

    @Override
    public Integer realmGet$day() {
        return this.day;
    }

    @Override
    public Boolean realmGet$hasRight() {
        return this.hasRight;
    }

    @Override
    public Boolean realmGet$hasRightFromCatalog() {
        return this.hasRightFromCatalog;
    }

    @Override
    public Boolean realmGet$inCatalog() {
        return this.inCatalog;
    }

    @Override
    public Boolean realmGet$inLibrary() {
        return this.inLibrary;
    }

    @Override
    public Boolean realmGet$isAddIn() {
        return this.isAddIn;
    }

    @Override
    public Boolean realmGet$isFree() {
        return this.isFree;
    }

    @Override
    public Boolean realmGet$isPreview() {
        return this.isPreview;
    }

    @Override
    public String realmGet$mid() {
        return this.mid;
    }

    @Override
    public Integer realmGet$month() {
        return this.month;
    }

    @Override
    public String realmGet$name() {
        return this.name;
    }

    @Override
    public Integer realmGet$number() {
        return this.number;
    }

    @Override
    public Integer realmGet$numberOfArticles() {
        return this.numberOfArticles;
    }

    @Override
    public String realmGet$objectId() {
        return this.objectId;
    }

    @Override
    public KCVersion realmGet$parentVersion() {
        return this.parentVersion;
    }

    @Override
    public Integer realmGet$position() {
        return this.position;
    }

    @Override
    public KCIssue realmGet$previewParentIssue() {
        return this.previewParentIssue;
    }

    @Override
    public String realmGet$productIdentifier() {
        return this.productIdentifier;
    }

    @Override
    public Integer realmGet$purchaseAttempts() {
        return this.purchaseAttempts;
    }

    @Override
    public Integer realmGet$purchaseSuccesses() {
        return this.purchaseSuccesses;
    }

    @Override
    public Integer realmGet$rawStatus() {
        return this.rawStatus;
    }

    @Override
    public String realmGet$rawUserInfo() {
        return this.rawUserInfo;
    }

    @Override
    public Integer realmGet$year() {
        return this.year;
    }

    /**
     * Plain field writes for an unmanaged instance. On a managed object the proxy overrides them
     * and writes to the database.
     */
    @Override
    public void realmSet$addInParentIssue(KCIssue value) {
        this.addInParentIssue = value;
    }

    @Override
    public void realmSet$date(Date value) {
        this.date = value;
    }

    @Override
    public void realmSet$day(Integer value) {
        this.day = value;
    }

    @Override
    public void realmSet$hasRight(Boolean value) {
        this.hasRight = value;
    }

    @Override
    public void realmSet$hasRightFromCatalog(Boolean value) {
        this.hasRightFromCatalog = value;
    }

    @Override
    public void realmSet$inCatalog(Boolean value) {
        this.inCatalog = value;
    }

    @Override
    public void realmSet$inLibrary(Boolean value) {
        this.inLibrary = value;
    }

    @Override
    public void realmSet$isAddIn(Boolean value) {
        this.isAddIn = value;
    }

    @Override
    public void realmSet$isFree(Boolean value) {
        this.isFree = value;
    }

    @Override
    public void realmSet$isPreview(Boolean value) {
        this.isPreview = value;
    }

    @Override
    public void realmSet$mid(String value) {
        this.mid = value;
    }

    @Override
    public void realmSet$month(Integer value) {
        this.month = value;
    }

    @Override
    public void realmSet$name(String value) {
        this.name = value;
    }

    @Override
    public void realmSet$number(Integer value) {
        this.number = value;
    }

    @Override
    public void realmSet$numberOfArticles(Integer value) {
        this.numberOfArticles = value;
    }

    @Override
    public void realmSet$objectId(String value) {
        this.objectId = value;
    }

    @Override
    public void realmSet$parentVersion(KCVersion value) {
        this.parentVersion = value;
    }

    @Override
    public void realmSet$position(Integer value) {
        this.position = value;
    }

    @Override
    public void realmSet$previewParentIssue(KCIssue value) {
        this.previewParentIssue = value;
    }

    @Override
    public void realmSet$productIdentifier(String value) {
        this.productIdentifier = value;
    }

    @Override
    public void realmSet$purchaseAttempts(Integer value) {
        this.purchaseAttempts = value;
    }

    @Override
    public void realmSet$purchaseSuccesses(Integer value) {
        this.purchaseSuccesses = value;
    }

    @Override
    public void realmSet$rawStatus(Integer value) {
        this.rawStatus = value;
    }

    @Override
    public void realmSet$rawUserInfo(String value) {
        this.rawUserInfo = value;
    }

    @Override
    public void realmSet$year(Integer value) {
        this.year = value;
    }
}
