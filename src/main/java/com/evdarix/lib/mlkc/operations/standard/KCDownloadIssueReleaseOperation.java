package com.evdarix.lib.mlkc.operations.standard;

import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.arch.core.util.Function;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.KCContextListener;
import com.evdarix.lib.mlkc.context.RequestContext;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.model.KCTicket;
import com.evdarix.lib.mlkc.operations.apirequest.KCAPIRequestOperation;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.utilities.StorageUtils;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.KCKeyPath;
import com.evdarix.lib.mlkc.utilities.general.KCRealm;
import com.evdarix.lib.mlkc.utilities.general.KCValidator;
import com.evdarix.lib.mlkc.utilities.logger.Log;

import io.realm.Realm;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Downloads one issue release, located by releaseObjectId. It first renews a stored ticket or
 * requests a new one through the ticket API, then hands the archive download to a
 * KCDownloadFileOperation. After success it installs the release. Realm work runs on the context's
 * background handler and listener callbacks on its main handler.
 */
public class KCDownloadIssueReleaseOperation extends KCBaseOperation<KCDownloadIssueReleaseOperation, KCDownloadIssueReleaseOperation.Response>
{
    /**
     * Response
     *
     * The response informations.
     */
    public static class Response
    {}

    /**
     * Listener
     *
     * The listener that will be called on different events of the operation.
     */
    public interface Listener extends KCBaseOperation.Listener<KCDownloadIssueReleaseOperation, Response>
    {
        /**
         * OnProgress
         *
         * Called when we know how much we received of the response.
         *
         * @param operation operation passed for convenience.
         * @param received value between 0 and total
         * @param total total size.
         */
        void onProgress(@NonNull KCDownloadIssueReleaseOperation operation,
                        long received,
                        long total);
    }

    /**
     * TAG for logger.
     */
    public static final String TAG = KCDownloadIssueReleaseOperation.class.getSimpleName();

    /**
     * Set to true when the operation is cancelled or paused, so that the finish method notifies a
     * pause instead of a failure.
     */
    public boolean cancelRequested = false;

    // ==============================================

    /**
     * The object identifier of the IssueRelease entity to be downloaded.
     */
    public String releaseObjectId;

    /**
     * The request context passed on to the listeners and to the release installation.
     */
    public final RequestContext requestContext;

    /**
     * In case a download operation is currently running for this release, we keep its reference so
     * that it can be paused or cancelled.
     */
    public KCDownloadFileOperation downloadOperation;

    // ==============================================

    /**
     * Constructor.
     *
     * @param ctx the context for the operation.
     * @param requestContext the request context passed on to the listeners.
     */
    public KCDownloadIssueReleaseOperation(@NonNull KCContext ctx, @NonNull RequestContext requestContext)
    {
        super(ctx, Worker.BACKGROUND);
        this.requestContext = requestContext;
    }

    // ==============================================

    public static void forwardFormatCheck(KCDownloadIssueReleaseOperation operation, Realm realm, KCTicket ticket, KCIssue issue, KCIssueRelease release)
    {
        // The static helpers below only delegate to an instance member or return mKCCtx, with no
        // checks of their own.
        operation.checkFormatAndDownload(realm, ticket, issue, release);
    }

    public static void reportProgress(KCDownloadIssueReleaseOperation operation, long received, long total)
    {
        operation.updateDownloadProgress(received, total);
    }

    public static void setReleaseStatus(KCDownloadIssueReleaseOperation operation, KCIssueRelease release, KCIssueRelease.Status status)
    {
        operation.updateReleaseStatus(release, status);
    }

    public static String getLogTag()
    {
        return TAG;
    }

    public static KCContext contextForTicketRetrieval(KCDownloadIssueReleaseOperation operation)
    {
        // All five context getters return the same mKCCtx; the name only tells which caller uses
        // it.
        return operation.mKCCtx;
    }

    public static KCContext contextForTicketRetry(KCDownloadIssueReleaseOperation operation)
    {
        return operation.mKCCtx;
    }

    public static KCContext contextForProgress(KCDownloadIssueReleaseOperation operation)
    {
        return operation.mKCCtx;
    }

    public static KCContext contextForSuccess(KCDownloadIssueReleaseOperation operation)
    {
        return operation.mKCCtx;
    }

    public static KCContext contextForFailure(KCDownloadIssueReleaseOperation operation)
    {
        return operation.mKCCtx;
    }

    /**
     * Update Download Progress
     *
     * Notifies the operation listener and each context listener of the download progress, and
     * stores the progress on the release.
     *
     * @param received the currently downloaded amount of bytes.
     * @param total the total expected amount of bytes to be downloaded.
     */
    private void updateDownloadProgress(final long received, final long total)
    {
        // The instanceof test already rules out null. Listeners that are not a Listener get no
        // progress callback here.
        if (this.getListener() != null && this.getListener() instanceof Listener) {
            final Listener operationListener = (Listener)this.getListener();
            // onProgress is delivered on the main thread, using the final received and total
            // values captured at call time.
            this.mKCCtx.getMainHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    operationListener.onProgress(KCDownloadIssueReleaseOperation.this, received, total);
                }
            });
        }

        // The list reference is read on the calling thread, and the posted runnable iterates that
        // same reference.
        final List<KCContextListener> listeners = this.mKCCtx.getListeners();

        // Store the progress on the release and notify each listener of it:
        this.mKCCtx.getMainHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                KCIssueRelease frshRelease = null;
                if (releaseObjectId != null) {
                    // Realm objects are confined to the thread of their Realm instance, so the
                    // release is looked up again on the main thread instead of reusing one from
                    // the background thread.
                    Realm fresh = Utils.getRealmInstance();
                    frshRelease = KCRealm.findFirst(fresh, KCIssueRelease.class, KCDownloadIssueReleaseOperation.this.releaseObjectId);
                }

                // If the release was deleted, listeners are still notified, with a null issue and
                // release, which ContextListener allows.
                if (frshRelease != null) {
                    KCIssueRelease.setDownloadProgress(KCDownloadIssueReleaseOperation.this.mKCCtx, frshRelease, received, total);
                }

                for (KCContextListener listener_ : listeners) {
                    if (listener_ instanceof ContextListener) {
                        ((ContextListener)listener_).contextDidProgressDownloadingIssueRelease(KCDownloadIssueReleaseOperation.this,
                                                                                               frshRelease != null ? frshRelease.getParentIssue() : null,
                                                                                               frshRelease,
                                                                                               received,
                                                                                               total,
                                                                                               KCDownloadIssueReleaseOperation.this.requestContext);
                    }
                }
            }
        });
    }

    /**
     * Cancel
     *
     * @see KCBaseOperation#cancel()
     */
    @Override
    public void cancel()
    {
        // The flag is set before stopping anything, so that finish() reports a pause instead of a
        // failure.
        this.cancelRequested = true;

        // If a download request is currently running, stop it:
        if (this.downloadOperation != null) {
            // downloadOperation is null until startArchiveDownload() runs, and again after
            // finish().
            this.downloadOperation.cancel();
        }

        super.cancel();
    }

    // ==============================================

    /**
     * Execute
     *
     * Call a download ticket request to get the file's url using the valid ticket already
     * configured for the given Release or create a new one.
     *
     * @see KCBaseOperation#execute()
     */
    @Override
    public void execute()
    {
        // All checks and writes below run on the background handler, and the Realm instance
        // obtained there is later passed into the ticket and download steps.
        this.mKCCtx.getBackgroundHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                // cancel() and pause() set cancelRequested, which finish() checks to report this
                // failure as a pause.
                if (KCDownloadIssueReleaseOperation.this.isCancelled()) {
                    KCDownloadIssueReleaseOperation.this.triggerFailure("Download operation was cancelled.");
                    return;
                }

                // Check if we have a valid release id specified:
                if (!KCValidator.isNonEmptyString(KCDownloadIssueReleaseOperation.this.releaseObjectId)) {
                    KCDownloadIssueReleaseOperation.this.triggerFailure("Missing valid release object id");
                    return;
                }

                // If release can no longer be found, fail:
                Realm realm = Utils.getRealmInstance();
                // Looked up directly by the "objectId" field, and fails when no release matches.
                final KCIssueRelease release = realm.where(KCIssueRelease.class).equalTo("objectId", KCDownloadIssueReleaseOperation.this.releaseObjectId).findFirst();
                if (release == null) {
                    KCDownloadIssueReleaseOperation.this.triggerFailure("Cannot download issue release because the release could not be found.");
                    return;
                }

                // If parent issue can no longer be found, fail:
                final KCIssue issue = release.getParentIssue();
                if (issue == null) {
                    KCDownloadIssueReleaseOperation.this.triggerFailure("Cannot download issue release because the parent issue could not be found.");
                    return;
                }

                // If there is already a *different* download in progress for the given
                // release, fail:
                KCDownloadIssueReleaseOperation op = KCIssueRelease.getCurrentDownloadOperation(release);
                // Only another instance blocks the download; a null op or this very instance
                // passes.
                if (op != null && op != KCDownloadIssueReleaseOperation.this) {
                    KCDownloadIssueReleaseOperation.this.triggerFailure("Cannot download issue release because a download operation is already running for it.");
                    return;
                }

                final List<KCContextListener> listeners = KCDownloadIssueReleaseOperation.this.mKCCtx.getListeners();

                // Notify each listener of the startup of a download operation for a release.
                if (listeners.size() > 0) {
                    KCDownloadIssueReleaseOperation.this.mKCCtx.getMainHandler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Fresh lookup on the main thread, for the same thread-confinement
                            // reason as in updateDownloadProgress.
                            KCIssueRelease frshRelease = null;
                            if (releaseObjectId != null) {
                                Realm fresh = Utils.getRealmInstance();
                                frshRelease = KCRealm.findFirst(fresh, KCIssueRelease.class, KCDownloadIssueReleaseOperation.this.releaseObjectId);
                            }

                            for (KCContextListener listener_ : listeners) {
                                if (listener_ instanceof ContextListener) {
                                    ((ContextListener)listener_).contextWillStartDownloadingIssueRelease(KCDownloadIssueReleaseOperation.this,
                                                                                                         frshRelease != null ? frshRelease.getParentIssue() : null,
                                                                                                         frshRelease,
                                                                                                         KCDownloadIssueReleaseOperation.this.requestContext);
                                }
                            }
                        }
                    });
                }

                // Increment download attempts and also potentially make sure
                // that the issue is available in the main library.
                realm.beginTransaction();
                // Counted on every execute that reaches this point, even if the ticket step fails
                // afterwards.
                release.setDownloadAttempts(release.getDownloadAttempts() + 1);
                KCIssueRelease.Status releaseStatus = KCIssueRelease.getStatus(release);
                // Only these three statuses are moved to QUEUED and put the issue in the library.
                // Any other status is left as it is, while the attempt count still rises.
                if (releaseStatus == KCIssueRelease.Status.DOWNLOADABLE ||
                        releaseStatus == KCIssueRelease.Status.PAUSED ||
                        releaseStatus == KCIssueRelease.Status.QUEUED)
                {
                    issue.setInLibrary(true);
                    KCIssueRelease.setStatus(release, KCIssueRelease.Status.QUEUED);
                }

                // Commit changes so far.
                realm.commitTransaction();

                // Try to get the download ticket:
                KCDownloadIssueReleaseOperation.this.retrieveDownloadTicket(realm, issue, release);
            }
        });
    }

    /**
     * Finish
     *
     * @see KCBaseOperation#finish()
     */
    @Override
    public void finish()
    {
        // Cleared first, so a later cancel() or pause() no longer reaches a finished file
        // download.
        this.downloadOperation = null;

        Realm realm = Utils.getRealmInstance();
        // With a null id the release is null, and every branch below handles a null release.
        final KCIssueRelease release = this.releaseObjectId != null ? KCRealm.findFirst(realm, KCIssueRelease.class, this.releaseObjectId) : null;

        // If operation was NOT successfull, trigger failure:
        if (this.getResultError() != null)
        {
            // If we were able to retrieve a release, update its download progress & commit:
            if (release != null) {
                // Any failure, whether paused, cancelled or an error, leaves the release PAUSED,
                // which execute() accepts and moves back to QUEUED.
                this.updateReleaseStatus(release, KCIssueRelease.Status.PAUSED);
            }

            final List<KCContextListener> listeners = this.mKCCtx.getListeners();

            // Whether cancel() or pause() was called is the only thing that selects the pause
            // callback instead of the failure callback.
            if (this.cancelRequested) {
                if (listeners.size() > 0) {
                    this.mKCCtx.getMainHandler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // If a pause or cancel was requested, notify each listener of the
                            // pause of a download operation for a release.
                            Realm fresh = Utils.getRealmInstance();
                            KCIssueRelease frshRelease = KCRealm.findFirst(fresh, KCIssueRelease.class, KCDownloadIssueReleaseOperation.this.releaseObjectId);
                            for (KCContextListener listener_ : listeners) {
                                if (listener_ instanceof ContextListener) {
                                    ((ContextListener)listener_).contextDidPauseDownloadingIssueRelease(KCDownloadIssueReleaseOperation.this,
                                                                                                        frshRelease != null ? frshRelease.getParentIssue() : null,
                                                                                                        frshRelease,
                                                                                                        KCDownloadIssueReleaseOperation.this.requestContext);
                                }
                            }
                        }
                    });
                }
            }
            else if (listeners.size() > 0) {
                this.mKCCtx.getMainHandler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Otherwise, notify each listener of the failure of the download operation
                        // for a release.
                        Realm fresh = Utils.getRealmInstance();
                        KCIssueRelease frshRelease = KCRealm.findFirst(fresh, KCIssueRelease.class, KCDownloadIssueReleaseOperation.this.releaseObjectId);
                        for (KCContextListener listener_ : listeners) {
                            if (listener_ instanceof ContextListener) {
                                ((ContextListener)listener_).contextDidFailToDownloadIssueRelease(KCDownloadIssueReleaseOperation.this,
                                                                                                  frshRelease != null ? frshRelease.getParentIssue() : null,
                                                                                                  frshRelease,
                                                                                                  KCDownloadIssueReleaseOperation.this.requestContext);
                            }
                        }
                    }
                });
            }

            // Return here so that tickets, status, listeners and install are touched only on
            // success.
            return;
        }

        // Otherwise, the download operation was successful, so everything is good.

        // Mark each of the release's tickets as used, so that we don't re-try to renew them:
        if (release != null) {
            // Tickets are marked used only after a successful download. retrieveDownloadTicket()
            // skips used tickets, so the next download of this release requests a new ticket.
            realm.beginTransaction();
            for (KCTicket ticket : KCIssueRelease.getTickets(release)) {
                ticket.setIsUsed(true);
            }
            realm.commitTransaction();
        }

        // Update the status of the release to "downloaded":
        if (release != null) {
            // SuccessRunnable already set DOWNLOADED on the background thread, so the equality
            // check in updateReleaseStatus usually makes this a no-op.
            this.updateReleaseStatus(release, KCIssueRelease.Status.DOWNLOADED);
        }

        final List<KCContextListener> listeners = this.mKCCtx.getListeners();

        // Notify each listener of the success of the download operation for a release:
        if (listeners.size() > 0) {
            this.mKCCtx.getMainHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    Realm realm = Utils.getRealmInstance();
                    KCIssueRelease release = KCRealm.findFirst(realm, KCIssueRelease.class, KCDownloadIssueReleaseOperation.this.releaseObjectId);

                    for (KCContextListener listener_ : listeners) {
                        if (listener_ instanceof ContextListener) {
                            ((ContextListener)listener_).contextDidFinishDownloadingIssueRelease(KCDownloadIssueReleaseOperation.this,
                                                                                                 release != null ? release.getParentIssue() : null,
                                                                                                 release,
                                                                                                 KCDownloadIssueReleaseOperation.this.requestContext);
                        }
                    }
                }
            });
        }

        // Install the downloaded release content asynchronously after a small delay.
        this.mKCCtx.getBackgroundHandler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The release is fetched again when the delayed task runs, 100 ms after finish().
                // If it was deleted meanwhile, only an error is logged and nothing is installed.
                Realm realm = Utils.getRealmInstance();
                KCIssueRelease release = KCRealm.findFirst(realm, KCIssueRelease.class, KCDownloadIssueReleaseOperation.this.releaseObjectId);

                if (release != null) {
                    KCIssueRelease.install(KCDownloadIssueReleaseOperation.this.mKCCtx, release, KCDownloadIssueReleaseOperation.this.requestContext);
                } else {
                    Log.e(KCDownloadIssueReleaseOperation.TAG, "Failed to install downloaded release because it was not found.");
                }
            }
        }, 100);
    }

    // ==============================================

    /**
     * Get Release Object Id
     *
     * @return the downloading release object id.
     */
    @Nullable
    public String getReleaseObjectId()
    {
        return this.releaseObjectId;
    }

    /**
     * Pause
     *
     * Stops the running operation.
     */
    public void pause()
    {
        // Like cancel, but pauses the running file download instead of cancelling it.
        this.cancelRequested = true;

        // Unlike cancel(), the running file download is paused, while the operation itself still
        // ends through super.cancel() and finish() reports a pause.
        if (this.downloadOperation != null) {
            this.downloadOperation.pause();
        }

        super.cancel();
    }

    /**
     * Retrieve Download Ticket
     *
     * This method can have three different outcomes:
     *
     *    1) There is already a valid unused ticket available for the given issue and release, so
     *       renew that existing ticket.
     *    2) The given issue is a preview, so we need to retrieve a ticket for a preview.
     *    3) The issue is not a preview and there is no valid ticket for the given issue and release,
     *       so we need to retrieve a 'regular' new ticket.
     *
     * @param realm the Realm instance to use.
     * @param issue the download release's parent issue.
     * @param release the download release.
     */
    public void retrieveDownloadTicket(@NonNull Realm realm, @NonNull KCIssue issue, @NonNull KCIssueRelease release)
    {
        // Check if cancel was requested:
        if (this.isCancelled()) {
            // When cancelled between execute() and this point, the release is set PAUSED before
            // failing; finish() sets the same status again, which the equality check turns into a
            // no-op.
            this.updateReleaseStatus(release, KCIssueRelease.Status.PAUSED);
            this.triggerFailure("Download operation was cancelled.");
            return;
        }

        // Check if there is already a valid ticket that we can re-use or renew:
        final long t1m = TimeUnit.MINUTES.toMillis(1);
        // A ticket counts as valid only if it expires more than 60,000 ms from now. An expiry 30 s
        // ahead gives 30,000 > 60,000, which is false, so a new ticket is requested instead.
        Function<KCTicket,Boolean> fnValidTicket = candidate -> {
            long expiryDate = candidate.getExpirationDate().getTime();
            long now = new Date().getTime();
            boolean result = ((expiryDate - now) > t1m);
            return result;
        };

        KCTicket existingTicket = null;

        // Previews never reuse a stored ticket and always go through create_for_preview.
        if (!issue.getIsPreview()) {
            for (KCTicket ticket_ : KCIssueRelease.getTickets(release)) {
                // The first unused, still valid ticket in getTickets() order is renewed.
                if (!ticket_.getIsUsed() && fnValidTicket.apply(ticket_)) {
                    existingTicket = ticket_;
                    break;
                }
            }
        }

        // If there is already a valid ticket for the given release, then renew it:
        final KCAPIRequestOperation ticketOperation;
        if (existingTicket != null) {
            ticketOperation = new KCAPIRequestOperation(this.mKCCtx, "ticket", "renew");
            ticketOperation.addParam("ticket", existingTicket.getMid());

            // The stored lifetime is sent with the renewal only when it is positive; otherwise the
            // parameter is left out.
            if (existingTicket.getLifetime() != null && existingTicket.getLifetime() > 0) {
                ticketOperation.addParam("lifetime", existingTicket.getLifetime());
            }
        }
        // Otherwise, retireve a new download ticket:
        else {
            // If issue is a preview, retrieve a download ticket for a published preview:
            if (issue.getIsPreview()) {
                ticketOperation = new KCAPIRequestOperation(this.mKCCtx, "ticket", "create_for_preview");
                ticketOperation.addParam("preview", issue.getMid());
                ticketOperation.addParam("format", release.getFormat());
            }
            // Otherwise, retrieve a download ticket for a published issue:
            else {
                ticketOperation = new KCAPIRequestOperation(this.mKCCtx, "ticket", "create");
                ticketOperation.addParam("issue", issue.getMid());
                ticketOperation.addParam("format", release.getFormat());
                // The device id is sent only for a regular issue ticket, not for a renewal or a
                // preview.
                ticketOperation.addParam("device_id", this.mKCCtx.getSettings().getDeviceId(this.mKCCtx));

                // If available, add logged in member as member ticket:
                KCMember mainAuthenticatedMember = KCMember.getMainAuthenticatedMember();
                // Sent as a one-element list, and left out when no member is authenticated or its
                // mid is empty.
                if (mainAuthenticatedMember != null && KCValidator.isNonEmptyString(mainAuthenticatedMember.getMid())) {
                    ticketOperation.addParam("members", Collections.singletonList(mainAuthenticatedMember.getMid()));
                }
            }
        }

        // The anonymous listener can only capture effectively final locals, and existingTicket is
        // reassigned in the loop, so a final copy is taken.
        final KCTicket existingTicketForListener = existingTicket;
        ticketOperation.setListener(new KCBaseOperation.Listener()
        {
            /**
             * Store Ticket and Continue
             *
             * @param response the given ticket object info received from the ticket API request.
             * @param release the issue release to which the ticket should be associated with.
             * @param realm the realm instance to use.
             */
            private void storeTicketAndContinue(@NonNull Map response,
                                                @NonNull KCIssueRelease release,
                                                @NonNull Realm realm,
                                                @NonNull Date ticketReceivedDate,
                                                @NonNull KCIssue issue)
            {
                // A missing or empty mid pauses the release and fails without writing anything.
                String mid = KCKeyPath.getNonEmptyString(response, "mid");
                if (mid == null) {
                    KCDownloadIssueReleaseOperation.setReleaseStatus(KCDownloadIssueReleaseOperation.this, release, KCIssueRelease.Status.PAUSED);
                    KCDownloadIssueReleaseOperation.this.triggerFailure(KCKeyPath.getNonEmptyString(response, "mid") + " is not a valid ticket mid");
                    return;
                }

                // Find-or-create by mid, so a renewed ticket updates its existing row instead of
                // adding a duplicate.
                realm.beginTransaction();

                // Updating information for ticket (or create a new one if needed):
                KCTicket ticket = realm.where(KCTicket.class).equalTo("mid", mid).findFirst();
                if (ticket == null) {
                    ticket = KCRealm.createWithObjectId(realm, KCTicket.class);
                    ticket.setMid(mid);
                }

                // The lifetime is in seconds and counts from when the response arrived. For
                // example, 3600 gives an expiry of received time + 3,600,000 ms. A lifetime of 0
                // or less leaves the stored lifetime unchanged and sets the expiry to the received
                // time, so the ticket will fail the validity check next time.
                long lifetime_seconds = KCKeyPath.getLong(response, "lifetime");
                if (lifetime_seconds > 0) {
                    ticket.setLifetime(lifetime_seconds);
                }
                ticket.setExpirationDate(new Date(ticketReceivedDate.getTime() + lifetime_seconds * 1000));

                ticket.setIssueRelease(release);

                realm.commitTransaction();

                // Check if cancel was requested while the ticket was being retrieved:
                if (KCDownloadIssueReleaseOperation.this.isCancelled()) {
                    KCDownloadIssueReleaseOperation.setReleaseStatus(KCDownloadIssueReleaseOperation.this, release, KCIssueRelease.Status.PAUSED);
                    KCDownloadIssueReleaseOperation.this.triggerFailure("Download operation was cancelled.");
                    return;
                }

                // Check release format and start downloading the content:
                KCDownloadIssueReleaseOperation.forwardFormatCheck(KCDownloadIssueReleaseOperation.this, realm, ticket, issue, release);
            }

            /**
             * Handle Ticket Response
             *
             * Processes the ticket request response.
             *
             * @param response the received request response.
             */
            public void handleTicketResponse(KCAPIRequestOperation operation, KCAPIRequestOperation.Response response)
            {
                // The ticket fields must come as a map under "value" in the result. Anything else
                // pauses the release and fails the operation.
                final Map ticketInfo = KCKeyPath.getMap(response.result, "value");
                if (ticketInfo == null) {
                    KCDownloadIssueReleaseOperation.setReleaseStatus(KCDownloadIssueReleaseOperation.this, release, KCIssueRelease.Status.PAUSED);
                    KCDownloadIssueReleaseOperation.this.triggerFailure("Expecting an array of titles, instead of: " + KCKeyPath.get(response.result, "value"));
                    return;
                }

                // Taken before the thread hop, so time spent waiting in the handler queue is not
                // added to the ticket's expiry.
                final Date ticketReceivedDate = new Date();

                // realm and release belong to the background thread that ran execute(), so storing
                // must run on that same handler.
                KCDownloadIssueReleaseOperation.contextForTicketRetrieval(KCDownloadIssueReleaseOperation.this).getBackgroundHandler().post(() -> {
                    // Store the ticket on the background thread:
                    this.storeTicketAndContinue(ticketInfo,
                                                release,
                                                realm,
                                                ticketReceivedDate,
                                                issue);
                });
            }

            /**
             * Mark Ticket as Used & Fail
             *
             * Marks an existing ticket as used, so that it is not reused, then fails the operation.
             */
            public void markTicketUsedAndFail(@NonNull Realm realm,
                                              @NonNull KCTicket ticket,
                                              @NonNull KCBaseOperation.Error error)
            {
                // Runs on the background handler, where this realm and ticket belong.
                realm.beginTransaction();
                ticket.setIsUsed(true);
                realm.commitTransaction();

                KCDownloadIssueReleaseOperation.this.triggerFailure(error);
            }

            /**
             * Handle Ticket Error
             *
             * @param operation the operation that triggered the receipt of the given error.
             * @param error the error information object.
             */
            public void handleTicketError(KCAPIRequestOperation operation,
                                          KCBaseOperation.Error error)
            {
                // Every ticket error pauses the release before the failure is reported.
                KCDownloadIssueReleaseOperation.setReleaseStatus(KCDownloadIssueReleaseOperation.this, release, KCIssueRelease.Status.PAUSED);

                // If renewing an existing ticket failed with error -42301, mark that ticket as
                // used on the background thread before forwarding the error to the main
                // operation listener.
                if (existingTicketForListener != null && error.code == -42301) {
                    // Only a failed renewal with this exact code burns the ticket, so the next
                    // attempt creates a new one instead of renewing it again. Marking it is posted
                    // to the background thread because the ticket is a background-thread Realm
                    // object.
                    KCDownloadIssueReleaseOperation.contextForTicketRetry(KCDownloadIssueReleaseOperation.this).getBackgroundHandler().post(() -> {
                        markTicketUsedAndFail(realm,
                                              existingTicketForListener,
                                              error);
                    });
                }
                // Otherwise, simply forward the error to the main operation listener.
                else {
                    // Here the failure is reported directly on the thread that delivered the
                    // error.
                    KCDownloadIssueReleaseOperation.this.triggerFailure(error);
                }
            }

            @Override
            public void onSuccess(KCBaseOperation operation, Object response)
            {
                // The casts rely on ticketOperation delivering itself and a
                // KCAPIRequestOperation.Response.
                handleTicketResponse((KCAPIRequestOperation)operation,
                                     (KCAPIRequestOperation.Response)response);
            }

            @Override
            public void onFailure(KCBaseOperation operation, Error error)
            {
                handleTicketError((KCAPIRequestOperation)operation,
                                  error);
            }
        });

        // This returns at once; the download chain continues in the listener callbacks above.
        this.mKCCtx.enqueueOperation(ticketOperation);
    }

    /**
     * Check Format And Download
     *
     * Starts the download if the release format is handled, fails otherwise.
     *
     * @param realm the realm instance to pass through.
     * @param ticket the ticket instance to pass through.
     * @param issue the download release's parent issue.
     * @param release the download release.
     */
    public final void checkFormatAndDownload(Realm realm, KCTicket ticket, KCIssue issue, KCIssueRelease release)
    {
        // Check for allowed formats of the release:
        switch (release.getFormat())
        {
            // Exact, case-sensitive string match; any other format pauses the release and fails.
            case "x-ml-pdf":
            case "iosv3":
                this.startArchiveDownload(realm, ticket, issue, release);
                break;
            default:
                KCDownloadIssueReleaseOperation.setReleaseStatus(KCDownloadIssueReleaseOperation.this, release, KCIssueRelease.Status.PAUSED);
                KCDownloadIssueReleaseOperation.this.triggerFailure("Unhandled release format: " + release.getFormat());
                break;
        }
    }

    /**
     * Set Release Object ID
     *
     * Configure the release to be downloaded.
     *
     * @param releaseObjectId the identifier of the IssueRelease to load.
     */
    public void setReleaseObjectId(String releaseObjectId)
    {
        this.releaseObjectId = releaseObjectId;
    }

    /**
     * Start Download Archive
     *
     * Starts the download operation of the actual release.
     *
     * @param realm the realm instance to pass through.
     * @param ticket the ticket instance to pass through.
     * @param issue the download release's parent issue.
     * @param release the download release.
     */
    public final void startArchiveDownload(Realm realm, KCTicket ticket, KCIssue issue, KCIssueRelease release)
    {
        Log.i(TAG, "startTGZArchiveDownload with issue: " + issue.toString() + " and release: " + release.toString());

        String url = this.mKCCtx.getSettings().getContentBaseUrl() + ticket.getMid() + "/download.complete";
        String relativePath = release.getFormat() + "/";
        relativePath += (issue.getIsAddIn() && issue.getAddInParentIssue() != null ? issue.getAddInParentIssue().getMid() + "-addins/" : "");
        relativePath += (issue.getIsPreview() && issue.getPreviewParentIssue() != null ? issue.getPreviewParentIssue().getMid() + "-previews/" : "");
        relativePath += issue.getMid();

        // A stored temporary path is reused as is, without checking size or storage again, so a
        // later attempt writes into the same folder.
        String destinationPath = release.getTemporaryDownloadPath();
        if (destinationPath == null) {
            // A size of -1 cannot be used to pick storage. cancel() sets cancelRequested first, so
            // finish() reports this as a pause.
            int fileSize = StorageUtils.getFileSize(url);
            if (fileSize == -1) {
                this.cancel();
                this.triggerFailure("Unable to retrieve file size");
                return;
            }

            File mostPertinentDir = StorageUtils.getMostPertinentStorage(this.mKCCtx.getAndroidContext(), fileSize, false);
            if (mostPertinentDir == null) {
                this.cancel();
                this.triggerFailure("Unable to find good storage");
                return;
            }
            destinationPath = new File(mostPertinentDir.getAbsolutePath(), relativePath).getAbsolutePath();
        }

        // Assign the downloading destination on the release, so that we can easily pick up the download
        // later:
        realm.beginTransaction();
        // The directory is stored before the file name is appended, so the release keeps the
        // folder path.
        release.setTemporaryDownloadPath(destinationPath);
        realm.commitTransaction();

        // For example, ".../iosv3/I" becomes ".../iosv3/I/download.complete".
        destinationPath += "/download.complete";

        // Kept in the field so that cancel() and pause() can reach the running download; finish()
        // clears it.
        this.downloadOperation = new KCDownloadFileOperation(this.mKCCtx);

        this.downloadOperation.setDownloadUrl(url);
        this.downloadOperation.setDestinationPath(destinationPath);

        this.downloadOperation.setListener(new ReleaseDownloadListener(this, release));

        this.mKCCtx.enqueueOperation(this.downloadOperation);
    }

    /**
     * Update Release Status
     *
     * Makes certain that the release's status is updated on a background thread and only when it
     * changed.
     *
     * @param release the release to update.
     * @param status the status code to be set to the given release.
     */
    public final void updateReleaseStatus(@NonNull KCIssueRelease release, @NonNull KCIssueRelease.Status status)
    {
        // Off the background looper the update is re-posted and this method returns before the
        // status changes, so the caller may still read the old status right after the call.
        if (this.mKCCtx.getBackgroundHandler().getLooper() != Looper.myLooper()) {
            this.mKCCtx.getBackgroundHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    KCDownloadIssueReleaseOperation.setReleaseStatus(KCDownloadIssueReleaseOperation.this, release, status);
                }
            });
            return;
        }

        Realm realm = Utils.getRealmInstance();

        // Nothing is written when the status is unchanged, which makes repeated calls such as
        // progress ticks cheap.
        if (KCIssueRelease.getStatus(release) != status) {
            // When a caller's transaction is already open, the change joins it and is committed by
            // that caller.
            boolean wasTransactionalAlready = realm.isInTransaction();
            if (!wasTransactionalAlready) {
                realm.beginTransaction();
            }

            KCIssueRelease.setStatus(release, status);

            if (!wasTransactionalAlready) {
                realm.commitTransaction();
            }
        }
    }

    // ==============================================

    /**
     * ContextListener
     *
     * Listener interface for context listeners that want to be notified of the download events of
     * issue releases.
     */
    public interface ContextListener extends KCContextListener
    {
        /**
         * Context Will Start Downloading Issue Release
         *
         * The context will trigger this method on all of its listeners before the download of a
         * release starts.
         *
         * @param operation the executed operation responsible for triggering this call back.
         * @param issue the optional KCIssue object that is the parent of the given release for
         *              convenience.  This argument is allowed to be null.
         * @param release the optional KCIssueRelease object that is being downloaded.  This
         *                argument is allowed to be null.
         * @param requestContext the request context of the operation.
         */
        void contextWillStartDownloadingIssueRelease(@NonNull KCDownloadIssueReleaseOperation operation,
                                                     @Nullable KCIssue issue,
                                                     @Nullable KCIssueRelease release,
                                                     @NonNull RequestContext requestContext);

        /**
         * Context Did Finish Downloading Issue Release
         *
         * The context will trigger this method on all of its listeners once the download of a
         * release finished successfully.
         *
         * @param operation the executed operation responsible for triggering this call back.
         * @param issue the optional KCIssue object that is the parent of the given release for
         *              convenience.  This argument is allowed to be null.
         * @param release the optional KCIssueRelease object that was downloaded.  This
         *                argument is allowed to be null.
         * @param requestContext the request context of the operation.
         */
        void contextDidFinishDownloadingIssueRelease(@NonNull KCDownloadIssueReleaseOperation operation,
                                                     @Nullable KCIssue issue,
                                                     @Nullable KCIssueRelease release,
                                                     @NonNull RequestContext requestContext);

        /**
         * Context Did Pause Downloading Issue Release
         *
         * The context will trigger this method on all of its listeners when the operation failed
         * after its pause or cancel method was called.  If the operation fails for any other
         * reason, the
         * contextDidFailToDownloadIssueRelease(KCDownloadIssueReleaseOperation, KCIssue,
         * KCIssueRelease, RequestContext) method is triggered instead.
         *
         * @param operation the executed operation responsible for triggering this call back.
         * @param issue the optional KCIssue object that is the parent of the given release for
         *              convenience.  This argument is allowed to be null.
         * @param release the optional KCIssueRelease object that was downloaded.  This
         *                argument is allowed to be null.
         * @param requestContext the request context of the operation.
         */
        void contextDidPauseDownloadingIssueRelease(@NonNull KCDownloadIssueReleaseOperation operation,
                                                    @Nullable KCIssue issue,
                                                    @Nullable KCIssueRelease release,
                                                    @NonNull RequestContext requestContext);

        /**
         * Context Did Fail To Download Issue Release
         *
         * The context will trigger this method on all of its listeners when the download operation
         * fails for any other reason (except the “pause” use case, which is handleld by the
         * contextDidPauseDownloadingIssueRelease(KCDownloadIssueReleaseOperation, KCIssue,
         * KCIssueRelease, RequestContext) method instead).
         *
         * @param operation the executed operation responsible for triggering this call back.
         * @param issue the optional KCIssue object that is the parent of the given release for
         *              convenience.  This argument is allowed to be null.
         * @param release the optional KCIssueRelease object that was downloaded.  This
         *                argument is allowed to be null.
         * @param requestContext the request context of the operation.
         */
        void contextDidFailToDownloadIssueRelease(@NonNull KCDownloadIssueReleaseOperation operation,
                                                  @Nullable KCIssue issue,
                                                  @Nullable KCIssueRelease release,
                                                  @NonNull RequestContext requestContext);

        /**
         * Context Did Progress Downloading Issue RElease
         *
         * The context will trigger this method on all of its listeners whenever the download of a
         * release progresses.
         *
         * @param operation the executed operation responsible for triggering this call back.
         * @param issue the optional KCIssue object that is the parent of the given release for
         *              convenience.  This argument is allowed to be null.
         * @param release the optional KCIssueRelease object that was downloaded.  This
         *                argument is allowed to be null.
         * @param downloadedBytes the currently downloaded amount of bytes.
         * @param totalBytes the total expected amount of bytes to be downloaded.
         * @param requestContext the request context of the operation.
         */
        void contextDidProgressDownloadingIssueRelease(@NonNull KCDownloadIssueReleaseOperation operation,
                                                       @Nullable KCIssue issue,
                                                       @Nullable KCIssueRelease release,
                                                       long downloadedBytes,
                                                       long totalBytes,
                                                       @NonNull RequestContext requestContext);
    }
}
