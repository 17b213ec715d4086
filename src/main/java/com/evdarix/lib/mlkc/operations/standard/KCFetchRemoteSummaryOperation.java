/*
 * Fetches an issue's table of contents from the remote API and replaces the locally stored
 * articles of that issue with it. execute first tells registered ContextListener instances on the
 * main handler that the fetch is starting. It then looks up the KCIssue by issueObjectId on the
 * background handler, builds an "issue"/"get_summary" request keyed by the issue's mid and
 * enqueues it. The request's success callback posts another background task that rewrites the
 * KCIssueArticle rows in a single Realm transaction and reports success. finish then notifies
 * listeners of success or failure depending on whether a result error is set, and issueObjectId
 * has to be set before execute or the operation fails.
 */
package com.evdarix.lib.mlkc.operations.standard;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.KCContextListener;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueArticle;
import com.evdarix.lib.mlkc.operations.apirequest.KCAPIRequestOperation;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.KCKeyPath;
import com.evdarix.lib.mlkc.utilities.general.KCRealm;
import com.evdarix.lib.mlkc.utilities.logger.Log;

import io.realm.Realm;

import java.util.List;
import java.util.Map;

/**
 * <p>Operation used to fetch issue summary.</p>
 */

public final class KCFetchRemoteSummaryOperation extends KCBaseOperation<KCFetchRemoteSummaryOperation, KCFetchRemoteSummaryOperation.Response>
{
    // ----- Constants -----

    public static final String LOG_TAG = KCFetchRemoteSummaryOperation.class.getSimpleName();


    // ----- Attributes -----

    public String issueObjectId;


    // ----- Initializers -----

    public KCFetchRemoteSummaryOperation(@NonNull KCContext kcContext)
    {
        // Declared for the background worker, yet the lookup, the request setup and the database
        // writes are still posted explicitly to the context's background handler below.
        super(kcContext, Worker.BACKGROUND);
    }


    // ----- Public Methods -----

    @Override
    public void execute()
    {
        // The listener list is captured once here and iterated later on the main thread; only
        // listeners that implement this class's ContextListener receive the start callback.
        final List<KCContextListener> listeners = mKCCtx.getListeners();

        if (listeners.size() > 0) {
            mKCCtx.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    for (KCContextListener listener : listeners) {
                        if (listener instanceof ContextListener) {
                            ((ContextListener) listener).contextWillStartFetchingRemoteSummary(
                                    KCFetchRemoteSummaryOperation.this
                            );
                        }
                    }
                }
            });
        }

        mKCCtx.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                // A null id is rejected before any Realm access, so no request is sent in that
                // case.
                if (KCFetchRemoteSummaryOperation.this.issueObjectId == null) {
                    KCFetchRemoteSummaryOperation.this.triggerFailure("KCFetchRemoteSummaryOperation: failed because issueObjectId is null");
                    return;
                }

                // This Realm instance and the issue found with it are reused later by the write
                // task, which is also posted to the background handler.
                final Realm realm = Utils.getRealmInstance();
                final KCIssue issue = realm.where(KCIssue.class)
                        .equalTo("objectId", KCFetchRemoteSummaryOperation.this.issueObjectId)
                        .findFirst();
                // An unknown id fails with code -1 and puts the id in the message, again without
                // sending a request.
                if (issue == null) {
                    triggerFailure(-1, "Cannot fetch remote summary because issue was not found for object id: " + issueObjectId);
                    return;
                }

                // The endpoint identifies the issue by its mid, not by the local objectId used for
                // the lookup above.
                KCAPIRequestOperation apiRequestOperation = new KCAPIRequestOperation(mKCCtx, "issue", "get_summary");
                apiRequestOperation.addParam("issue", issue.getMid());
                apiRequestOperation.setListener(new Listener<KCAPIRequestOperation, KCAPIRequestOperation.Response>() {
                    @Override
                    public void onFailure(KCAPIRequestOperation operation, Error error) {
                        triggerFailure(error);
                    }

                    @Override
                    public void onSuccess(KCAPIRequestOperation operation, KCAPIRequestOperation.Response result) {
                        // The value entry must be a list of rubric maps, each holding a rubric
                        // name and an article list; any other shape fails the operation before the
                        // stored articles are touched.
                        final List<Map<String, Object>> readArticleList = KCKeyPath.getMapList(result.result, "value");

                        if (readArticleList == null) {
                            triggerFailure("Expecting an array of rubrics, instead of: " + KCKeyPath.get(result.result, "value"));
                            return;
                        }

                        mKCCtx.getBackgroundHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                realm.beginTransaction();

                                // Every existing article of this issue is deleted inside the same
                                // transaction, so the new summary fully replaces the old one
                                // instead of merging with it.
                                realm.where(KCIssueArticle.class)
                                        .equalTo("issue.objectId", issue.getObjectId())
                                        .findAll()
                                        .deleteAllFromRealm();

                                // The counter runs across all rubrics, so positions are global:
                                // rubrics with 2 and 3 articles give positions 0 to 4 and a count
                                // of 5.
                                Integer currentIndex = 0;

                                for (Map<String, Object> rubric : readArticleList) {
                                    String rubricName = KCKeyPath.getNonEmptyString(rubric, "rubric");

                                    List<Map<String ,Object>> articleList = KCKeyPath.getMapList(rubric, "article");

                                    // A rubric without an article list adds no rows, but its
                                    // siblings are still processed.
                                    if (articleList != null) {
                                        for (Map<String, Object> article : articleList) {
                                            KCIssueArticle newArticle = KCRealm.createWithObjectId(realm, KCIssueArticle.class);
                                            newArticle.setIssue(issue);
                                            newArticle.setPosition(currentIndex++);
                                            newArticle.setTitle(KCKeyPath.getString(article, "title"));
                                            newArticle.setStartPage(KCKeyPath.getInt(article, "page"));
                                            newArticle.setAbstractText(KCKeyPath.getString(article, "summary"));
                                            newArticle.setRubricName(rubricName);
                                        }
                                    }
                                }

                                // The issue's article count is set to the number of rows just
                                // created, which is 0 when no rubric has articles.
                                issue.setNumberOfArticles(currentIndex);

                                realm.commitTransaction();

                                Log.i(LOG_TAG, "Retrieved " + currentIndex + " articles from issue summary");

                                // Success is reported only after the transaction commits, so
                                // listeners see the new articles.
                                KCFetchRemoteSummaryOperation.this.triggerSuccess(new Response());
                            }
                        });
                    }
                });

                mKCCtx.enqueueOperation(apiRequestOperation);
            }
        });
    }

    @Override
    public void finish()
    {
        // The outcome is read from the stored result error: non-null sends the failure callback,
        // otherwise the finish callback, and either is posted to the main handler.
        if (this.getResultError() != null) {
            final List<KCContextListener> listeners = mKCCtx.getListeners();

            if (listeners.size() > 0) {
                mKCCtx.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        for (KCContextListener listener : listeners) {
                            if (listener instanceof ContextListener) {
                                ((ContextListener) listener).contextDidFailToFetchRemoteSummary(
                                        KCFetchRemoteSummaryOperation.this
                                );
                            }
                        }
                    }
                });
            }
        } else {
            final List<KCContextListener> listeners = mKCCtx.getListeners();

            if (listeners.size() > 0) {
                mKCCtx.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        for (KCContextListener listener : listeners) {
                            if (listener instanceof ContextListener) {
                                ((ContextListener) listener).contextDidFinishFetchingRemoteSummary(
                                        KCFetchRemoteSummaryOperation.this
                                );
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Null is accepted here, but execute then fails immediately.
     */
    public void setIssueObjectId(@Nullable String issueObjectId)
    {
        this.issueObjectId = issueObjectId;
    }


    // ----- Sub-Classes -----

    public static class Response
    {
    }

    /**
     * Callbacks that a context listener implements to follow this operation; each is invoked on
     * the main handler.
     */
    public interface ContextListener extends KCContextListener
    {
        void contextWillStartFetchingRemoteSummary(@NonNull KCFetchRemoteSummaryOperation operation);
        void contextDidFinishFetchingRemoteSummary(@NonNull KCFetchRemoteSummaryOperation operation);
        void contextDidFailToFetchRemoteSummary(@NonNull KCFetchRemoteSummaryOperation operation);
    }
}
