package com.evdarix.mlks.repository;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.operations.standard.KCFetchRemoteIssuesForVersionOperation;
import com.evdarix.lib.mlkc.operations.standard.KCRetrieveProductsOperation;

import io.reactivex.SingleEmitter;
import io.realm.RealmResults;

/**
 * <h1>FetchIssuesListener</h1>
 * <p>
 * class used to track the KCRetrieveProductsOperation and the KCFetchRemoteIssuesForVersionOperation
 * get from the KCBaseOperation.getPendingOperations() method.
 */

public class FetchIssuesListener implements KCBaseOperation.Listener
{

	public final IssuesFetchSubscriber subscriber;
	public final KCRetrieveProductsOperation retrieveProductOperation;
	public final SingleEmitter<RealmResults<KCIssue>> emitter;

	public FetchIssuesListener(final IssuesFetchSubscriber subscriber,
                               final KCRetrieveProductsOperation kcRetrieveProductOperation,
                               final SingleEmitter<RealmResults<KCIssue>> emitter)
	{
		this.subscriber = subscriber;
		this.retrieveProductOperation = kcRetrieveProductOperation;
		this.emitter = emitter;
	}

	@Override
	public void onFailure(KCBaseOperation kcBaseOperation, KCBaseOperation.Error error)
	{
		KCFetchRemoteIssuesForVersionOperation kcFetchRemoteIssuesForVersionOperation = (KCFetchRemoteIssuesForVersionOperation) kcBaseOperation;
		this.onFetchFailure(kcFetchRemoteIssuesForVersionOperation, error);
	}

	@Override
	public void onSuccess(KCBaseOperation kcBaseOperation, Object o)
	{
		KCFetchRemoteIssuesForVersionOperation kcFetchRemoteIssuesForVersionOperation = (KCFetchRemoteIssuesForVersionOperation) kcBaseOperation;
		KCFetchRemoteIssuesForVersionOperation.Response fetchResponse = (KCFetchRemoteIssuesForVersionOperation.Response) o;
		this.onFetchSuccess(kcFetchRemoteIssuesForVersionOperation, fetchResponse);
	}

	public void onFetchFailure(KCFetchRemoteIssuesForVersionOperation kCOperation, KCBaseOperation.Error error)
	{
		this.emitter.onError(new Exception("KCFetchRemoteIssuesForVersion failed"));
	}

	/**
	 * Called when the issues of the version have been fetched.
	 * We have two case :
	 * - the retrieveProductOperation is finished, so we return the result by using the emitter
	 * - the retrieveProductOperation is not finished, so we need to add a ProductsRetrieveListener
	 * to inform the result of the actual queried operation (fetchIssueOperation + retrieveProductOperation)
	 *
	 * @param kcFetchRemoteIssuesForVersionOperation
	 * 		the finished fetch operation.
	 * @param response
	 * 		the response of the operation.
	 */
	public void onFetchSuccess(KCFetchRemoteIssuesForVersionOperation kcFetchRemoteIssuesForVersionOperation, KCFetchRemoteIssuesForVersionOperation.Response response)
	{
		if (this.retrieveProductOperation.isFinished())
		{
			this.emitter.onSuccess(IssuesRepository.queryIssuesFor(this.subscriber.repository, this.subscriber.params));
		}
		else
		{
			retrieveProductOperation.setPrivateListener(new ProductsRetrieveListener(this));
		}
	}
}
