package com.evdarix.mlks.repository;

import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;

/**
 * Follows the products retrieval that a version's issues fetch started, and gives the issues
 * once the products are known.
 */
public class ProductsRetrieveListener implements KCBaseOperation.Listener
{
	public final FetchIssuesListener fetchIssuesListener;

	public ProductsRetrieveListener(FetchIssuesListener fetchIssuesListener)
	{
		this.fetchIssuesListener = fetchIssuesListener;
	}

	@Override
	public void onSuccess(KCBaseOperation operation, Object response)
	{
		IssuesFetchSubscriber subscriber = this.fetchIssuesListener.subscriber;
		this.fetchIssuesListener.emitter.onSuccess(IssuesRepository.queryIssuesFor(subscriber.repository, subscriber.params));
	}

	@Override
	public void onFailure(KCBaseOperation operation, KCBaseOperation.Error error)
	{
		this.fetchIssuesListener.emitter.onError(new Exception("Product retrieve failure."));
	}
}
