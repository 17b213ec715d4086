package com.evdarix.mlks.repository;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.operations.standard.KCFetchRemoteIssuesForVersionOperation;
import com.evdarix.lib.mlkc.operations.standard.KCRetrieveProductsOperation;
import com.evdarix.lib.mlkc.utilities.Utils;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.realm.RealmResults;

import java.util.List;

/**
 * <h1>IssuesFetchSubscriber</h1>
 * <p>
 * Create an emitter to subscribe and override the subscribe() method to notify the client of the
 * result of the fetch/retrieve or any exception.
 * If lazy loading is disable, we simply return the queryResult.<br>
 * Otherwise, we first try to know the fetching state of the version.<br>
 * If it is fetching, we try to find all pending KCFetchRemoteIssuesForVersionOperation and get
 * the KCRetrieveProductsOperation if possible.<br>
 * If the correspondant KCFetchRemoteIssuesForVersionOperation is found, if the
 * KCRetrieveProductsOperation not null, we add our FetchIssuesListener otherwise we add the more
 * generic one IssuesFetchFallbackListener.<br>
 * If no such operation is found or the fetching state is not in FETCHING state, we need to refresh
 * the version ourselves.
 */
public class IssuesFetchSubscriber implements SingleOnSubscribe<RealmResults<KCIssue>>
{
	public final IssuesRepository repository;
	public final IssuesDataSource.Params params;

	public IssuesFetchSubscriber(final IssuesRepository repository, final IssuesDataSource.Params params)
	{
		this.repository = repository;
		this.params = params;
	}

	@Override
	public void subscribe(final SingleEmitter<RealmResults<KCIssue>> emitter)
	{
		if (IssuesRepository.getConfiguration(this.repository).kioskEnableLazyLoading())
		{

			KCVersion version = Utils.getRealmInstance().where(KCVersion.class).equalTo("objectId",
					this.params.getVersionObjectId()).findFirst();
			if (version == null)
			{
				emitter.onError(new Throwable("getIssues() : version is null"));
			}
			else if (KCVersion.getFetchingstate(IssuesRepository.getContext(this.repository), version).getValue() == KCVersion.FetchingState.FETCHING.getValue())
			{
				List<KCFetchRemoteIssuesForVersionOperation> pendingOperations = KCBaseOperation.getPendingOperations(KCFetchRemoteIssuesForVersionOperation.class);

				boolean foundPendingOperation = false;
				for (KCFetchRemoteIssuesForVersionOperation operation : pendingOperations)
				{
					if (this.params.getVersionObjectId().equals(operation.getVersionObjectId()))
					{
						foundPendingOperation = true;
						KCRetrieveProductsOperation retrieveProductOperation = operation.getRetrieveProductOperation();
						if (retrieveProductOperation != null)
						{
							operation.setPrivateListener(new FetchIssuesListener(this, retrieveProductOperation, emitter));
						}
						else
						{
							operation.setPrivateListener(new IssuesFetchFallbackListener(this, emitter));
						}
						break;
					}
				}

				if (!foundPendingOperation)
				{
					IssuesRepository.refreshVersionFor(this.repository, version).subscribe(
							IssuesRepository.createIssuesObserverFor(this.repository, emitter, this.params));
				}
			}
			else
			{
				IssuesRepository.refreshVersionFor(this.repository, version).subscribe(
						IssuesRepository.createIssuesObserverFor(this.repository, emitter, this.params));
			}
		}
		else
		{
			emitter.onSuccess(IssuesRepository.queryIssuesFor(this.repository, this.params));
		}
	}
}
