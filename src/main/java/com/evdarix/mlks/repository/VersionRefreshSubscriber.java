/*
 * Decides from the time since the last fetch whether a version's issues need fetching again, and
 * reports the result as a Single: true once a fetch run through RefreshListener succeeds, false
 * when no fetch was needed.
 */
package com.evdarix.mlks.repository;

import com.evdarix.lib.mlkc.model.KCVersion;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.util.Date;

public class VersionRefreshSubscriber implements SingleOnSubscribe<Boolean>
{
	public final IssuesRepository repository;
	public final KCVersion version;

	public VersionRefreshSubscriber(final IssuesRepository repository, final KCVersion version)
	{
		this.repository = repository;
		this.version = version;
	}

	@Override
	public void subscribe(final SingleEmitter<Boolean> emitter)
	{
		// A fetch starts only when the milliseconds elapsed since the last fetch are strictly
		// greater than the configured interval; elapsed time equal to the interval counts as still
		// fresh.
		if (IssuesRepository.getConfiguration(repository).kioskAutoRefreshTimeInterval() < (new Date().getTime() -
		KCVersion.getLastFetchTime(IssuesRepository.getContext(repository), version)))
		{
			KCVersion.fetchIssues(IssuesRepository.getContext(repository), version, new RefreshListener(this, emitter));
		}
		else
		{
			emitter.onSuccess(false);
		}
	}
}
