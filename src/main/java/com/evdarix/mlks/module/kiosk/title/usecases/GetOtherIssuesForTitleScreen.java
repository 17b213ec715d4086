/*
 * Loads the issues of a version, sorted by date with the newest first, for the title screen, and
 * passes them to the use case callback together with the version id. execute builds issue query
 * parameters from the request, subscribes to the repository, and adds the subscription to the
 * shared disposable set so that dispose can cancel it. Success carries the result list; a missing
 * request, an error or a cancelled query reaches the callback as onFailure.
 */
package com.evdarix.mlks.module.kiosk.title.usecases;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.mlks.repository.IssuesDataSource;
import com.evdarix.mlks.repository.IssuesRepository;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiConsumer;
import io.realm.RealmResults;
import io.realm.Sort;

/**
 * use case to get other issues for title screen
 */
public final class GetOtherIssuesForTitleScreen extends IssuesRepositoryUseCase<GetOtherIssuesForTitleScreen.RequestValues, GetOtherIssuesForTitleScreen.ResponseValues> {

    /**
     * Tracks each running query; clearing it in dispose cancels them and leaves the set ready for
     * reuse.
     */
    public final CompositeDisposable disposables;

    public GetOtherIssuesForTitleScreen(@NonNull IssuesRepository repository) {
        super(repository);
        this.disposables = new CompositeDisposable();
    }

    @Override
    public void dispose() {
        disposables.clear();
    }

    @Override
    public void execute(@Nullable RequestValues values) {
        // Unlike the addins use case, a missing callback does not stop the query; every delivery
        // path checks the callback instead.
        if (values == null) {
            if (mCallback != null) {
                mCallback.onFailure();
            }
            return;
        }
        // Query by version id, sorted on the "date" field in descending order, with the selected
        // issue id as the last argument.
        IssuesDataSource.IssuesParams params = new IssuesDataSource.IssuesParams(values.getVersionObjectId(), true, "date", Sort.DESCENDING, values.getSelectedIssueObjectId());
        // Cancelling before a result arrives, for example through dispose, is reported as
        // onFailure.
        disposables.add(mIssuesRepository.getIssues(params)
                .doOnDispose(new Action() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.onFailure();
                        }
                    }
                })
                .subscribe(new BiConsumer<RealmResults<KCIssue>, Throwable>() {
                    @Override
                    public void accept(RealmResults<KCIssue> issues, Throwable throwable) {
                        // An error comes in as a null result plus a throwable, so it takes the
                        // failure branch; the throwable is not forwarded.
                        if (mCallback != null) {
                            if (issues != null) {
                                // The version id is read from the request captured by this call,
                                // so each response names the version it was queried for.
                                mCallback.onSuccess(new ResponseValues(values.getVersionObjectId(), issues));
                            } else {
                                mCallback.onFailure();
                            }
                        }
                    }
                }));
    }

    /**
     * payload for use case request
     */
    public final static class RequestValues implements UseCase.RequestValues {
        public final String versionObjectId;
        public final String selectedIssueObjectId;

        public RequestValues(@NonNull String versionObjectId, @NonNull String selectedIssueObjectId) {
            this.versionObjectId = versionObjectId;
            this.selectedIssueObjectId = selectedIssueObjectId;
        }

        public String getSelectedIssueObjectId() {
            return selectedIssueObjectId;
        }

        public String getVersionObjectId() {
            return versionObjectId;
        }
    }

    /**
     * payload for use case execution
     */
    public final static class ResponseValues implements UseCase.ResponseValues {
        /**
         * Copied from the request so the receiver can tell which version the list belongs to.
         */
        public final String versionObjectId;
        public final RealmResults otherIssues;

        public ResponseValues(@NonNull String versionObjectId, @NonNull RealmResults<KCIssue> issues) {
            this.versionObjectId = versionObjectId;
            this.otherIssues = issues;
        }

        public RealmResults<KCIssue> getOtherIssues() {
            return otherIssues;
        }

        @NonNull
        public String getVersionObjectId() {
            return versionObjectId;
        }
    }
}
