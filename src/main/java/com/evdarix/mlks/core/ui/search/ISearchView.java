package com.evdarix.mlks.core.ui.search;

/**
 * A results panel of the search screen: it is told of the text typed there and of the screen's
 * life.
 */
public interface ISearchView
{
	/** The panel is shown again with the screen's text. */
	void onResume(String query);
	
	void onTextChanged(String query);
	
	/** The search key of the keyboard was pressed. */
	void onClickSearch(String query);
	
	void onDestroy();
	
	/** What the panel searches: 1 for articles. */
	int getType();
}
