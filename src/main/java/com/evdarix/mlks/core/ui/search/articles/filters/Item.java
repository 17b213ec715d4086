package com.evdarix.mlks.core.ui.search.articles.filters;

import androidx.annotation.Nullable;

/**
 * One row of the filters list: a header (type 0, textId), a date filter (type 1, textId) or a
 * title (type 2, text; a null mid stands for every title).
 */
public class Item
{
	public final int     type;
	public final int     textId;
	public final String  text;
	public boolean       isChecked;
	@Nullable
	public final DATE_FILTER dateFilter;
	@Nullable
	public final String  mid;
	
	public Item(int type, int textId, String text, boolean isChecked, @Nullable DATE_FILTER dateFilter, @Nullable String mid)
	{
		this.type = type;
		this.textId = textId;
		this.text = text;
		this.isChecked = isChecked;
		this.dateFilter = dateFilter;
		this.mid = mid;
	}
}
