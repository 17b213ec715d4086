package com.evdarix.mlks.repository;

import androidx.annotation.NonNull;

import com.evdarix.lib.mlkc.model.KCIssue;

import io.reactivex.Single;
import io.realm.RealmResults;
import io.realm.Sort;

/**
 * The issues of a version shown on the title screen, fetched first when lazy loading is on.
 */
public interface IssuesDataSource
{
	Single<RealmResults<KCIssue>> getIssues(@NonNull Params params);

	abstract class Params
	{
		private final String versionObjectId;

		protected Params(String versionObjectId)
		{
			this.versionObjectId = versionObjectId;
		}

		public String getVersionObjectId()
		{
			return versionObjectId;
		}
	}

	/** The issues of a version in or out of the catalogue, but one, in the given order. */
	class IssuesParams extends Params
	{
		private final boolean inCatalog;
		private final String sortField;
		private final Sort sort;
		private final String issueObjectIdException;

		public IssuesParams(String versionObjectId, boolean inCatalog, String sortField, Sort sort, String issueObjectIdException)
		{
			super(versionObjectId);
			this.inCatalog = inCatalog;
			this.sortField = sortField;
			this.sort = sort;
			this.issueObjectIdException = issueObjectIdException;
		}

		public boolean isInCatalog()
		{
			return inCatalog;
		}

		public String getSortField()
		{
			return sortField;
		}

		public Sort getSort()
		{
			return sort;
		}

		public String getIssueObjectIdException()
		{
			return issueObjectIdException;
		}
	}

	/** The add-ins of the selected issue. */
	class AddinsParams extends Params
	{
		private final String selectedIssueObjectId;
		private final KCIssue selectedIssue;

		public AddinsParams(String versionObjectId, String selectedIssueObjectId, KCIssue selectedIssue)
		{
			super(versionObjectId);
			this.selectedIssueObjectId = selectedIssueObjectId;
			this.selectedIssue = selectedIssue;
		}

		public String getSelectedIssueObjectId()
		{
			return selectedIssueObjectId;
		}

		public KCIssue getSelectedIssue()
		{
			return selectedIssue;
		}
	}
}
