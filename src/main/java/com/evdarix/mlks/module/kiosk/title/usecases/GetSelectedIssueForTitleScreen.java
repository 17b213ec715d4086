/*
 * Finds the issue to show as selected on the title screen for a version: it runs the same
 * date-descending issue query as the other-issues use case and takes the first result. execute
 * builds the parameters, subscribes to the repository, and keeps the subscription in the shared
 * disposable set that dispose clears. An empty result, an error, a missing request or a cancelled
 * query all reach the callback as onFailure.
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
 * Use case to get selected issue for title screen
 */
public final class GetSelectedIssueForTitleScreen extends IssuesRepositoryUseCase<GetSelectedIssueForTitleScreen.RequestValues, GetSelectedIssueForTitleScreen.ResponseValues> {

    /**
     * Running queries for this use case; dispose clears it, cancelling any that are still pending.
     */
    public final CompositeDisposable disposables;

    public GetSelectedIssueForTitleScreen(@NonNull IssuesRepository repository) {
        super(repository);
        this.disposables = new CompositeDisposable();
    }

    @Override
    public void dispose() {
        disposables.clear();
    }

    @Override
    public void execute(@Nullable RequestValues values) {
        // A missing request fails without querying. With no callback it returns silently.
        if (values == null) {
            if (mCallback != null) {
                mCallback.onFailure();
            }
            return;
        }

        // Same version, sort field and descending order as the other-issues query, but the last
        // argument is an empty string instead of a selected issue id.
        IssuesDataSource.IssuesParams params = new IssuesDataSource.IssuesParams(values.getVersionObjectId(), true, "date", Sort.DESCENDING, "");
        // Disposal before delivery, for example through dispose, is reported as onFailure.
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
                        if (mCallback != null) {
                            // Because the list is sorted by date descending, first() is the
                            // newest; with issues dated 3, 2 and 1 in that order it returns the
                            // one dated 3. An empty list or an error, which arrives as a null
                            // list, fails.
                            if (issues != null && !issues.isEmpty()) {
                                mCallback.onSuccess(new ResponseValues(issues.first()));
                            } else {
                                mCallback.onFailure();
                            }
                        }
                    }
                })
        );
    }

    /**
     * Payload for use case request
     */
    public final static class RequestValues implements UseCase.RequestValues {
        public final String versionObjectId;

        public RequestValues(@NonNull String versionObjectId) {
            this.versionObjectId = versionObjectId;
        }

        public String getVersionObjectId() {
            return versionObjectId;
        }
    }

    /**
     * Payload for use case execution
     */
    public final static class ResponseValues implements UseCase.ResponseValues {
        /**
         * The single newest issue picked by execute.
         */
        public final KCIssue selectedIssue;

        public ResponseValues(@NonNull KCIssue issue) {
            this.selectedIssue = issue;
        }

        public KCIssue getSelectedIssue() {
            return selectedIssue;
        }
    }
}
