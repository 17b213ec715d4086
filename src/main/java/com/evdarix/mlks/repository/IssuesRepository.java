package com.evdarix.mlks.repository;

import androidx.annotation.NonNull;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.mlks.config.KSConfiguration;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.functions.BiConsumer;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

public class IssuesRepository implements IssuesDataSource
{

	/* ------------------------------------------------------------------------------- */
	/* DATA MEMBERS */
	/* ------------------------------------------------------------------------------- */

	public final KCContext                  context;
	public final KSConfiguration            configuration;

	public static IssuesRepository          instance            = null;

	/* ------------------------------------------------------------------------------- */
	/* CONSTRUCTORS */
	/* ------------------------------------------------------------------------------- */

	public IssuesRepository(@NonNull KSConfiguration configuration, @NonNull KCContext context)
	{
		this.configuration = configuration;
		this.context = context;
	}

	/* ------------------------------------------------------------------------------- */
	/* ACCESSORS */
	/* ------------------------------------------------------------------------------- */

	public static KSConfiguration getConfiguration(IssuesRepository repository)
	{
		return repository.configuration;
	}

	public static KCContext getContext(IssuesRepository repository)
	{
		return repository.context;
	}

	public static BiConsumer createIssuesObserverFor(IssuesRepository repository,
			SingleEmitter<RealmResults<KCIssue>> emitter, Params params)
	{
		return repository.createIssuesObserver(emitter, params);
	}

	public static Single<Boolean> refreshVersionFor(IssuesRepository repository, KCVersion version)
	{
		return repository.refreshVersion(version);
	}

	public static RealmResults<KCIssue> queryIssuesFor(IssuesRepository repository, Params params)
	{
		return repository.queryIssues(params);
	}

	/* ------------------------------------------------------------------------------- */
	/* GETTER / SETTER */
	/* ------------------------------------------------------------------------------- */

	public static IssuesRepository getInstance(@NonNull KSConfiguration configuration, @NonNull KCContext context)
	{
		if (instance == null)
		{
			synchronized (IssuesRepository.class)
			{
				if (instance == null)
				{
					instance = new IssuesRepository(configuration, context);
				}
			}
		}
		return instance;
	}

	/* ------------------------------------------------------------------------------- */
	/* PUBLIC METHODS */
	/* ------------------------------------------------------------------------------- */

	@Override
	public Single<RealmResults<KCIssue>> getIssues(@NonNull final Params params)
	{
		return Single.create(new IssuesFetchSubscriber(this, params));
	}

	/**
	 * Create an observer for the refreshVersion() result to notify it to the client.<br>
	 * If a result was emitted, it queries the local database to retrieve the
	 * issues according to the params given in parameter and send it to the client.<br>
	 * Otherwise, notify the client of the error.
	 *
	 * @param emitter
	 * 		Fetch result emitter
	 * @param params
	 * 		Filter to search KCIssue Object
	 *
	 * @return return the corresponding BiConsumer observer for the refreshVersion() result.
	 */
	public final BiConsumer createIssuesObserver(SingleEmitter<RealmResults<KCIssue>> emitter, Params params)
	{
		return (BiConsumer) (fetchResult, error) -> {
			if (fetchResult != null)
			{
				emitter.onSuccess(queryIssues(params));
			}
			else
			{
				emitter.onError(new Exception("fetchIssuesIfNeeded failure."));
			}
		};
	}

	/**
	 * Refresh a version if needed.<br>
	 * Emit a result according to the refresh status : TRUE -> refresh done, FALSE -> not needed.
	 * An error is emitted if fetching the issues or retrieving the products failed.
	 *
	 * @param version
	 *            Version to refresh
	 * @return the corresponding refresh result Boolean
	 */
	public final Single<Boolean> refreshVersion(final KCVersion version)
	{
		return Single.create(new VersionRefreshSubscriber(this, version));
	}

	/**
	 * Search in local database the corresponding result of KCIssue according to the params given in
	 * parameter.
	 *
	 * @param params
	 * 		Filter to search KCIssue Object
	 *
	 * @return list of issues
	 */
	public final RealmResults<KCIssue> queryIssues(Params params)
	{
		RealmQuery<KCIssue> query = Utils.getRealmInstance().where(KCIssue.class);

		if (params instanceof AddinsParams)
		{
			AddinsParams addInsParams = (AddinsParams) params;

			return query.equalTo("addInParentIssue.objectId", addInsParams.getSelectedIssue().getObjectId())
				.findAll()
				.sort("date", Sort.DESCENDING);
		}
		else if (params instanceof IssuesParams)
		{
			IssuesParams issuesParams = (IssuesParams) params;

			return query.equalTo("parentVersion.objectId", issuesParams.getVersionObjectId())
				.equalTo("inCatalog", issuesParams.isInCatalog())
				.notEqualTo("objectId", issuesParams.getIssueObjectIdException())
				.findAll()
				.sort(issuesParams.getSortField(), issuesParams.getSort());
		}

		return null;
	}
}
