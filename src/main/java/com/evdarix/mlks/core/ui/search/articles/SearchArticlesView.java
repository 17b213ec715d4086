/*
 * Shows article search results in a view that switches among five states held in stateViews: 0
 * hides every state view, 1 shows the result list, 2 the no-result panel with suggestions, 3 the
 * connection panel with a refresh button, and 4 the progress bar. search decides whether a query
 * starts a fresh page-1 request, loads the next page, or only hides the adapter footer. Requests
 * go through the SearchManager singleton, and their outcome comes back to accept, which routes it
 * to handleError or handleResponse. Results are mirrored into SearchManager so that a newly built
 * view can show the last search at once. Paging is driven by the adapter calling onFooterVisible.
 */
package com.evdarix.mlks.core.ui.search.articles;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdarix.lib.mlkc.model.api.search.response.SearchResponse;
import com.evdarix.lib.mlkc.model.api.search.response.SearchResult;
import com.evdarix.lib.mlkc.model.api.search.response.SearchSuggestion;
import com.evdarix.mlks.R;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.core.ui.search.ISearchView;
import com.evdarix.mlks.core.ui.search.articles.filters.ArticlesFiltersFragment;
import com.evdarix.mlks.core.ui.search.articles.filters.DATE_FILTER;
import com.evdarix.mlks.core.ui.search.manager.SearchManager;
import com.evdarix.mlks.core.ui.search.views.FlowLayout;
import com.evdarix.mlks.utils.ViewUtils;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.BiConsumer;

import java.util.ArrayList;
import java.util.List;

public class SearchArticlesView extends ConstraintLayout implements ISearchView, BiConsumer<SearchResponse, Throwable>, SearchArticlesAdapter.DataListener
{
	public View	    mSuggestionsView;
	public FlowLayout mParentArticleSuggestionLayout;
	
	public RecyclerView			articlesRecyclerView;
	public SearchArticlesAdapter	articlesAdapter;
	public TextView                noResultText;
	public View                    newSearchButton;
	
	/**
	 * Indexed by state number; slot 0 stays null, so state 0 leaves every other state view
	 * invisible.
	 */
	public View[] stateViews           = new View[5];
	/**
	 * Starts at -1 so that the first setCurrentView call always applies its visibility loop.
	 */
	public int    currentViewState     = -1;
	/**
	 * Last page number reported by the server; onFooterVisible asks for currentPage + 1.
	 */
	public int    currentPage          = 1;
	/**
	 * Cleared after an empty first page or after a page shorter than the first one, which stops
	 * further page requests.
	 */
	public boolean canPaginate = true;
	public boolean hasNextPage = false;
	/**
	 * Size of the first page, taken as the size of a full page when later pages arrive.
	 */
	public int firstPageResultCount = 0;
	
	/**
	 * Tells handleError whether the failed request was a page-1 search, which shows the error
	 * state, or a later page, which only hides the footer.
	 */
	public boolean      isNewSearch = true;
	/**
	 * Holds the subscriptions of requests still in progress; search clears it before each new
	 * page-1 request so an older response is dropped rather than handled.
	 */
	public CompositeDisposable disposables = new CompositeDisposable();
	
	public SearchArticlesAdapter.OnClickListener clickListener;
	public KSRootActivity                        rootActivity;
	public SearchManager                         searchManager;
	public String                                searchText;
	/**
	 * Snapshot of the filters in force at the last new search, compared with SearchManager's
	 * current filters by hasFilterChanged.
	 */
	public DATE_FILTER                           dateFilter        = DATE_FILTER.DATE_FILTER_ANY_TIME;
	public List                                  midFilters        = new ArrayList<>();
	
	public SearchArticlesView(@NonNull KSRootActivity rootActivity, @Nullable SearchArticlesAdapter.OnClickListener clickListener)
	{
		super(rootActivity);
		this.searchManager = SearchManager.getInstance();
		this.rootActivity = rootActivity;
		this.clickListener = clickListener;
		LayoutInflater.from(rootActivity).inflate(R.layout.search_article_view, this, true);
		setBackgroundColor(Color.parseColor("#f4f4f4"));
		
		// Articles
		articlesRecyclerView = (RecyclerView) findViewById(R.id.recyclerViewArticles);
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(rootActivity);
		articlesRecyclerView.setLayoutManager(layoutManager);
		articlesRecyclerView.setItemAnimator(new DefaultItemAnimator());
		articlesAdapter = new SearchArticlesAdapter(this.rootActivity, clickListener, this);
		articlesRecyclerView.setAdapter(articlesAdapter);
		
		// No result
		noResultText = (TextView) findViewById(R.id.textViewNoResult);
		
		// New Search
		newSearchButton = findViewById(R.id.buttonNewSearch);
		View connectionView = findViewById(R.id.viewPbConnection);
		connectionView.findViewById(R.id.buttonRefresh).setOnClickListener(refreshClickListener);
		findViewById(R.id.floatingButton).setOnClickListener(filtersClickListener);
		
		// Loading progress bar
		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
		ViewUtils.setIndterminateProgressColor(progressBar, Color.BLACK);
		
		// Suggestions
		View mSearchNoResultView = findViewById(R.id.viewNoResults);
		mSuggestionsView = mSearchNoResultView.findViewById(R.id.viewSuggestions);
		mParentArticleSuggestionLayout = mSuggestionsView.findViewById(R.id.layoutSuggestions);
		
		// Sets default state to the view array
		stateViews[0] = null;
		stateViews[1] = articlesRecyclerView;
		stateViews[2] = mSearchNoResultView;
		stateViews[3] = connectionView;
		stateViews[4] = progressBar;
		
		// First display
		if (!TextUtils.isEmpty(searchManager.getSearchText()))
		{
			searchText = searchManager.getSearchText();
			if (!searchManager.getArticlesResults().isEmpty())
			{
				articlesAdapter.setData(searchManager.getArticlesResults());
				setCurrentView(1);
			} else
			{
				setCurrentView(2);
			}
		} else
		{
			setCurrentView(0);
		}
		
		newSearchButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				clickListener.onSearchArticleNewSearch();
				setCurrentView(0);
			}
		});
		
		// Runs last so that the touch listener reaches every child inflated above.
		setupParent(this, clickListener);
	}
	
	public View.OnClickListener refreshClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			search(searchText, 1, true);
		}
	};
	
	public View.OnClickListener filtersClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			rootActivity.pushFragmentToBackStack(new ArticlesFiltersFragment());
		}
	};
	
	public final void handleError(@Nullable SearchResponse response)
	{
		if (isNewSearch)
		{
			setCurrentView(3);
		} else
		{
			articlesAdapter.notifyFooterVisible(false);
		}
	}
	
	public final void handleResponse(@Nullable SearchResponse response)
	{
		// accept may pass a null response, which leaves the view unchanged.
		if (response == null)
		{
			return;
		}
		currentPage = response.getPage();
		List<SearchResult> results = response.getResults();
		
		ViewUtils.switchVisibility(mSuggestionsView, View.INVISIBLE);
		// Example: with 3 pages in total, page 2 gives true and page 3 gives false.
		hasNextPage = response.getNbPages() > response.getPage();
		
		if (response.getPage() == 1)
		{
			// An empty first page shows the no-result state, plus suggestions when the server sent
			// any.
			if (results.isEmpty())
			{
				canPaginate = false;
				
				// notify no result for this research
				searchManager.clearArticlesResults();
				setCurrentView(2);
				if (response.getSuggestions() != null && !response.getSuggestions().isEmpty())
				{
					showSuggestions(response.getSuggestions());
					ViewUtils.switchVisibility(mSuggestionsView, View.VISIBLE);
				}
			} else
			{
				firstPageResultCount = results.size();
				canPaginate = true;
				searchManager.checkSearchResults(results);
				articlesAdapter.setData(results);
				// Stores what the adapter now holds, so SearchManager matches the displayed list
				// for the next view built.
				searchManager.setArticlesResults(articlesAdapter.getData());
				setCurrentView(1);
			}
		} else
		{
			// pagination is allowed only if this page is as full as the first one
			canPaginate = firstPageResultCount == results.size();
			searchManager.checkSearchResults(results);
			articlesAdapter.addData(results);
			searchManager.setArticlesResults(articlesAdapter.getData());
		}
		// The footer, whose appearance triggers onFooterVisible, stays visible only while the
		// server reports further pages.
		articlesAdapter.notifyFooterVisible(hasNextPage);
	}
	
	public final void showSuggestions(List<SearchSuggestion> suggestions)
	{
		// Clears earlier suggestion views so that repeated no-result responses don't stack them.
		this.mParentArticleSuggestionLayout.removeAllViews();
		// Stops at the smaller of the suggestion count and the limit from the app configuration.
		for (int i = 0; i < suggestions.size() && i < rootActivity.getAppConfiguration().searchArticleSuggestionsLimit(); i++)
		{
			final SearchSuggestion suggestion = suggestions.get(i);
			TextView mSuggestionTextView = new TextView(this.rootActivity);
			mSuggestionTextView.setText(suggestion.getText());
			mSuggestionTextView.setPadding(40, 40, 40, 40);
			mSuggestionTextView.setLayoutParams(new FlowLayout.LayoutParams(50, 40));
			mSuggestionTextView.setTextColor(Color.BLUE);
			mSuggestionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, rootActivity.getResources().getDimension(R.dimen.search_text_size_default));
			mSuggestionTextView.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (clickListener != null)
					{
						clickListener.onClickArticleSuggestion(suggestion.getText());
					}
				}
			});
			this.mParentArticleSuggestionLayout.addView(mSuggestionTextView);
		}
	}
	
	public final boolean hasFilterChanged()
	{
		// The date filter is compared by identity and the list by equals, so the same entries in
		// the same order count as unchanged.
		return dateFilter != searchManager.getDateFilter() || !midFilters.equals(searchManager.getMidFilters());
	}
	
	public final void search(final String terms, final int page, boolean forceSearch)
	{
		// A null or empty query starts nothing and leaves the current state as it is.
		if (TextUtils.isEmpty(terms))
		{
			return;
		}
		// A new search runs on page 1 when the query differs, the filters changed, the last state
		// was the connection error, or a refresh forces it.
		if (page == 1 && (!terms.equals(searchText) || hasFilterChanged() || currentViewState == 3 || forceSearch /* to refresh search*/))
		{
			searchText = terms;
			setCurrentView(4);
			updateCurrentFilters();
			// Clearing before subscribing drops any response still pending from the previous
			// query.
			disposables.clear();
			isNewSearch = true;
			disposables.add(searchManager.launchArticlesRequest(terms, page).subscribe(this));
		} else if (page > 1 && canPaginate && terms.equals(searchText) && hasNextPage)
		{
			isNewSearch = false;
			disposables.add(searchManager.launchArticlesRequest(terms, page).subscribe(this));
		} else
		{
			// Covers, for example, onResume with an unchanged query and filters, which keeps the
			// shown results and only hides the footer.
			articlesAdapter.notifyFooterVisible(false);
		}
	}
	
	public void setCurrentView(int viewIndex)
	{
		// The no-results text is refreshed on every call with state 2, even when that state is
		// already shown.
		if (viewIndex == 2)
		{
			noResultText.setText(rootActivity.getString(R.string.search_no_results, searchManager.getSearchText()));
		}
		// Other views are made INVISIBLE rather than GONE, so they keep their layout space.
		if (currentViewState != viewIndex)
		{
			currentViewState = viewIndex;
			for (int i = 0; i < 5; ++i)
			{
				View v = stateViews[i];
				if (v != null)
				{
					v.setVisibility(viewIndex == i ? View.VISIBLE : View.INVISIBLE);
				}
			}
		}
	}
	
	@SuppressLint("ClickableViewAccessibility")
	public void setupParent(View parent, @Nullable final SearchArticlesAdapter.OnClickListener listener)
	{
		
		// register listener only if parent is not an editText
		if (!(parent instanceof EditText))
		{
			parent.setOnTouchListener(new OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					if (listener != null)
						listener.onCloseKeyboard();
					// Returning false lets the touch go on to the view's normal handling.
					return false;
				}
			});
		}
		
		if (parent instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++)
			{
				View innerView = ((ViewGroup) parent).getChildAt(i);
				
				setupParent(innerView, listener);
			}
		}
	}
	
	@Override
	public void onDestroy()
	{
		// Subscriptions are cleared first so that no response reaches the adapter after it is
		// destroyed.
		disposables.clear();
		rootActivity = null;
		newSearchButton.setOnClickListener(null);
		articlesAdapter.destroy();
		articlesRecyclerView.setAdapter(null);
		clickListener = null;
	}
	
	public void updateCurrentFilters()
	{
		this.dateFilter = searchManager.getDateFilter();
		this.midFilters.clear();
		this.midFilters.addAll(searchManager.getMidFilters());
	}
	
	@Override
	public void onFooterVisible()
	{
		// search decides whether this next page may actually be requested.
		search(searchText, currentPage + 1, false);
	}
	
	/**
	 * method called when view newly displayed
	 * a research is made only if the query or the filters changed, or if the last request failed
	 */
	@Override
	public void onResume(String query)
	{
		search(query, 1, false);
	}
	
	/**
	 * Typing alone starts no request; only onClickSearch and onResume reach search.
	 */
	@Override
	public void onTextChanged(String query)
	{
	
	}
	
	@Override
	public void onClickSearch(String query)
	{
		search(query,1,false);
	}
	
	@Override
	public int getType()
	{
		return 1;
	}
	
	@Override
	public void accept(SearchResponse response, Throwable throwable) throws Exception
	{
		// On failure the response, which may be null, goes to handleError.
		if (throwable != null)
		{
			handleError(response);
		} else
		{
			handleResponse(response);
		}
	}
}
