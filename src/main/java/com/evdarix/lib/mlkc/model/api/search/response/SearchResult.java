package com.evdarix.lib.mlkc.model.api.search.response;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * One article found by API v4 search.search: its title and abstract, and the issue and page it
 * starts on.
 */
public class SearchResult
{
	public String title;
	
	@SerializedName("abstract")
	public String abstractText;
	
	@SerializedName("issue_mid")
	public String issueMid;
	
	@SerializedName("issue_name")
	public String issueName;
	
	public int page;
	
	@Nullable
	public String getTitle()
	{
		return title;
	}
	
	@Nullable
	public String getAbstractText()
	{
		return abstractText;
	}
	
	@Nullable
	public String getIssueMid()
	{
		return issueMid;
	}
	
	@Nullable
	public String getIssueName()
	{
		return issueName;
	}
	
	public int getPage()
	{
		return page;
	}
}
