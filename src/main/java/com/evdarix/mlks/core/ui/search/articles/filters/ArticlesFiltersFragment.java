/*
 * Shows the article filter screen as a dialog fragment whose content is a single RecyclerView, fed
 * by ArticlesFiltersAdapter with the filter items from the SearchManager singleton. When the
 * fragment pauses, the adapter's items, with the user's checks, go back to SearchManager through
 * saveArticleFilters. SearchArticlesView then compares those filters with its own snapshot in
 * hasFilterChanged to decide whether a new search is needed.
 */
package com.evdarix.mlks.core.ui.search.articles.filters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdarix.mlks.R;
import com.evdarix.mlks.core.ui.search.manager.SearchManager;
import com.evdarix.mlks.module.base.KSDialogFragment;

public class ArticlesFiltersFragment extends KSDialogFragment
{
	
	// ****
	// Fields
	// ****
	
	public RecyclerView         filtersRecyclerView;
	public ArticlesFiltersAdapter filtersAdapter;
	
	public SearchManager searchManager;
	
	// ****
	// KSDialogFragment implementation
	// ****
	
	@Nullable
	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Without a root activity no view is built and none of the setup below runs.
		if (mRootActivity == null)
		{
			return null;
		}
		
		searchManager = SearchManager.getInstance();
		
		// The layout's root is itself the RecyclerView and is returned as the whole content.
		filtersRecyclerView = (RecyclerView) inflater.inflate(R.layout.search_article_filters_fragment, container, false);
		
		// Create manager for recycler view
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mRootActivity);
		filtersRecyclerView.setLayoutManager(layoutManager);
		filtersRecyclerView.setItemAnimator(new DefaultItemAnimator());
		filtersAdapter = new ArticlesFiltersAdapter();
		filtersAdapter.setData(searchManager.getArticlesFilters());
		filtersRecyclerView.setAdapter(filtersAdapter);
		
		return filtersRecyclerView;
	}
	
	@Override
	public boolean isBackIconDisplayed()
	{
		return true;
	}
	
	@Nullable
	@Override
	public String getTitle(@NonNull Context context)
	{
		return context.getString(R.string.search_title);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onPause()
	{
		// The filters are saved on every pause, before the superclass handles the pause.
		searchManager.saveArticleFilters(filtersAdapter.getData());
		super.onPause();
	}
}
