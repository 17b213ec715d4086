package com.evdarix.lib.mlkc.model.api.search.response;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The "value" of API v4 search.search: one page of matching articles, the page count and, for a
 * text with no hit, the suggested texts.
 */
public class SearchResponse
{
	public int page = 1;
	
	@SerializedName("nb_pages")
	public int nbPages;
	
	public List<SearchResult> results = new ArrayList<>();
	
	@SerializedName("suggestion")
	public List<SearchSuggestion> suggestions;
	
	public int getPage()
	{
		return page;
	}
	
	public int getNbPages()
	{
		return nbPages;
	}
	
	@NonNull
	public List<SearchResult> getResults()
	{
		return results != null ? results : new ArrayList<SearchResult>();
	}
	
	@Nullable
	public List<SearchSuggestion> getSuggestions()
	{
		return suggestions;
	}
}
