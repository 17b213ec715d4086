package com.evdarix.mlks.core.ui.search.articles.filters;

import com.evdarix.mlks.R;

/**
 * The article search's date filters: how many months back an article's issue may be dated (0 for
 * any date).
 */
public enum DATE_FILTER
{
	DATE_FILTER_ANY_TIME(R.string.search_filter_date_any_time, 0),
	DATE_FILTER_LAST_MONTH(R.string.search_filter_date_last_month, 1),
	DATE_FILTER_LAST_YEAR(R.string.search_filter_date_last_year, 12);
	
	public final int textId;
	public final int months;
	
	DATE_FILTER(int textId, int months)
	{
		this.textId = textId;
		this.months = months;
	}
}
