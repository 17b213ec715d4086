/*
 * Loads the addins of a selected issue within a version and hands them to the use case callback.
 * execute packs the request's version id, selected issue id and selected issue into repository
 * addins parameters, subscribes to the repository query, and keeps that subscription in the shared
 * disposable set so that dispose can cancel it. The callback gets onSuccess with the results, or
 * onFailure on a missing request, an error or a cancelled query. The callback has to be set before
 * execute; without one, execute returns without querying.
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

/**
 * use case to get addins for title screen
 */
public final class GetAddinsForTitleScreen extends IssuesRepositoryUseCase<GetAddinsForTitleScreen.RequestValues, GetAddinsForTitleScreen.ResponseValues> {

    /**
     * Holds every query started by execute. dispose clears it, which cancels any query still
     * running, and the set stays usable for later calls to execute.
     */
    public final CompositeDisposable disposables;

    public GetAddinsForTitleScreen(@NonNull IssuesRepository repository) {
        super(repository);
        this.disposables = new CompositeDisposable();
    }

    @Override
    public void dispose() {
        disposables.clear();
    }

    @Override
    public void execute(@Nullable RequestValues params) {
        // A missing request fails at once if a callback exists. With no callback there is nobody
        // to notify, so no query is started either.
        if (params == null || mCallback == null) {
            if (mCallback != null) {
                mCallback.onFailure();
            }
            return;
        }
        IssuesDataSource.AddinsParams addinsParams = new IssuesDataSource.AddinsParams(params.getVersionObjectId(), params.getSelectedIssueObjectId(), params.getSelectedIssue());
        // If the subscription is disposed before a result arrives, for example through dispose,
        // the callback hears of it as onFailure.
        disposables.add(mIssuesRepository.getIssues(addinsParams)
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
                        // With a BiConsumer an error arrives as a null result plus a throwable, so
                        // the null branch also covers errors; the throwable itself is not passed
                        // on. The callback field is read again at delivery time rather than
                        // captured in execute.
                        if (mCallback != null) {
                            if (issues != null) {
                                mCallback.onSuccess(new ResponseValues(issues));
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
        /**
         * All three values go unchanged into AddinsParams in execute.
         */
        public final String versionObjectId;
        public final String selectedIssueObjectId;
        public final KCIssue selectedIssue;

        public RequestValues(@NonNull String versionObjectId, @NonNull String selectedIssueObjectId, @NonNull KCIssue selectedIssue) {
            this.versionObjectId = versionObjectId;
            this.selectedIssueObjectId = selectedIssueObjectId;
            this.selectedIssue = selectedIssue;
        }

        @NonNull
        public KCIssue getSelectedIssue() {
            return selectedIssue;
        }

        @NonNull
        public String getSelectedIssueObjectId() {
            return selectedIssueObjectId;
        }

        @NonNull
        public String getVersionObjectId() {
            return versionObjectId;
        }
    }

    /**
     * payload for use case execution
     */
    public final static class ResponseValues implements UseCase.ResponseValues {
        /**
         * The same results the repository delivered; getAddins returns them as typed KCIssue
         * results.
         */
        public final RealmResults mAddins;

        public ResponseValues(@NonNull RealmResults<KCIssue> addins) {
            this.mAddins = addins;
        }

        public RealmResults<KCIssue> getAddins() {
            return mAddins;
        }
    }
}
