package com.evdarix.mlks.repository;

import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.operations.standard.KCRetrieveProductsOperation;

/**
 * <h1>RetrieveProductsListener</h1>
 * <p>
 * The goal is to emit the result of the request : either success or error, using the
 * RxSingle to "signal" the emitter.<br>
 */
public class RetrieveProductsListener implements KCBaseOperation.Listener
{

	public final RefreshListener refreshListener;

	public RetrieveProductsListener(RefreshListener refreshListener)
	{
		this.refreshListener = refreshListener;
	}

	@Override
	public void onFailure(KCBaseOperation operation, KCBaseOperation.Error error)
	{
		KCRetrieveProductsOperation kcRetrieveProductsOperation = (KCRetrieveProductsOperation) operation;
		this.onProductsFailure(kcRetrieveProductsOperation, error);
	}

	@Override
	public void onSuccess(KCBaseOperation operation, Object o)
	{
		KCRetrieveProductsOperation kcRetrieveProductsOperation = (KCRetrieveProductsOperation) operation;
		KCRetrieveProductsOperation.Response fetchResponse = (KCRetrieveProductsOperation.Response) o;
		this.onProductsSuccess(kcRetrieveProductsOperation, fetchResponse);
	}

	/**
	 * Notify the error of the retrieve product to the refreshListener emitter.
	 *
	 * @param kcRetrieveProductsOperation
	 * 		the failed retrieve operation.
	 * @param error
	 * 		the error of the operation.
	 */
	public void onProductsFailure(KCRetrieveProductsOperation kcRetrieveProductsOperation, KCBaseOperation.Error error)
	{
		this.refreshListener.emitter.onError(new Exception("Product retrieve failure."));
	}

	/**
	 * Notify the success of the retrieve product to the refreshListener emitter.
	 *
	 * @param kcRetrieveProductsOperation
	 * 		the finished retrieve operation.
	 * @param response
	 * 		the response of the operation.
	 */
	public void onProductsSuccess(KCRetrieveProductsOperation kcRetrieveProductsOperation, KCRetrieveProductsOperation.Response response)
	{
		this.refreshListener.emitter.onSuccess(true); //-great, we have successfuly fetched our products !
	}
}
