/*
 * Completes a waiting Single of issues when a remote issues operation ends. On success it emits
 * IssuesRepository.queryIssuesFor with the subscriber's repository and params; on failure it emits
 * an error.
 */
package com.evdarix.mlks.repository;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;

import io.reactivex.SingleEmitter;
import io.realm.RealmResults;

/**
 * Follows a pending issues fetch that retrieves no products: gives the issues once it ends.
 */
public class IssuesFetchFallbackListener implements KCBaseOperation.Listener
{
	public final IssuesFetchSubscriber subscriber;
	public final SingleEmitter<RealmResults<KCIssue>> emitter;

	public IssuesFetchFallbackListener(IssuesFetchSubscriber subscriber, SingleEmitter<RealmResults<KCIssue>> emitter)
	{
		this.subscriber = subscriber;
		this.emitter = emitter;
	}

	@Override
	public void onSuccess(KCBaseOperation operation, Object response)
	{
		// The operation's response is ignored, and the issues are read through the repository
		// after the operation has ended.
		this.emitter.onSuccess(IssuesRepository.queryIssuesFor(this.subscriber.repository, this.subscriber.params));
	}

	@Override
	public void onFailure(KCBaseOperation operation, KCBaseOperation.Error error)
	{
		this.emitter.onError(new Exception("KCFetchRemoteIssuesForVersion failed"));
	}
}
