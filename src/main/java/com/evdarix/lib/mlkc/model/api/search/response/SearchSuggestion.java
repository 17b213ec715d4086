package com.evdarix.lib.mlkc.model.api.search.response;

/**
 * A text API v4 search suggests when a search has no hit.
 */
public class SearchSuggestion
{
	public String text;
	
	public String getText()
	{
		return text;
	}
}
