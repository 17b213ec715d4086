package com.evdarix.mlks.repository;

import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.operations.standard.KCFetchRemoteIssuesForVersionOperation;

import io.reactivex.SingleEmitter;

/**
 * <h1>RefreshListener</h1>
 * <p>
 * The goal is to emit the result of the request : either success or error, using the
 * RxSingle to "signal" the emitter.<br>
 */
public class RefreshListener implements KCBaseOperation.Listener
{

	public final SingleEmitter<Boolean> emitter;

	public RefreshListener(final VersionRefreshSubscriber subscriber, final SingleEmitter<Boolean> emitter)
	{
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
		this.emitter.onError(new Exception("fetchIssues failed"));
	}

	/**
	 * If there is no retrieveProductOperation or it is finished, we return TRUE through the RxSingle,
	 * otherwise we add a RetrieveProductsListener to the retrieveProductOperation.<br>
	 * If the error occurred during the retrieveProductOperation, onProductsFailure() from
	 * RetrieveProductsListener is called and pass it to the RxSingle.<br>
	 * Otherwise we notify the emitter of the success.
	 *
	 * @param kcFetchRemoteIssuesForVersionOperation
	 * 		the finished fetch operation.
	 * @param response
	 * 		the response of the operation.
	 */
	public void onFetchSuccess(KCFetchRemoteIssuesForVersionOperation kcFetchRemoteIssuesForVersionOperation, KCFetchRemoteIssuesForVersionOperation.Response response)
	{
		KCBaseOperation retrieveProductOperation = kcFetchRemoteIssuesForVersionOperation.getRetrieveProductOperation();
		if (retrieveProductOperation != null && !retrieveProductOperation.isFinished())
		{
			retrieveProductOperation.setPrivateListener(new RetrieveProductsListener(this));
		}
		else
		{
			this.emitter.onSuccess(true);
		}
	}
}
