package com.evdarix.mlks.core.ui.search.manager;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.api.search.response.SearchResponse;
import com.evdarix.lib.mlkc.model.api.search.response.SearchResult;
import com.evdarix.lib.mlkc.operations.apirequest.KCAPIRequestOperation;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.mlks.R;
import com.evdarix.mlks.core.ui.search.articles.filters.DATE_FILTER;
import com.evdarix.mlks.core.ui.search.articles.filters.Item;
import com.google.gson.Gson;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.realm.Realm;

/**
 * The article search's state, kept between openings of the search screen: the last text, its
 * results, and the date and title filters; and the requests to API v4 search.search.
 */
public class SearchManager
{
	private static SearchManager instance;
	private static final Gson GSON = new Gson();
	
	/** The core context the requests go through; set by the screen that shows the panel. */
	@Nullable
	public KCContext kcContext;
	
	private String searchText;
	private List<SearchResult> articlesResults = new ArrayList<>();
	private DATE_FILTER dateFilter = DATE_FILTER.DATE_FILTER_ANY_TIME;
	private final List<String> midFilters = new ArrayList<>();
	
	public static synchronized SearchManager getInstance()
	{
		if (instance == null)
		{
			instance = new SearchManager();
		}
		return instance;
	}
	
	@Nullable
	public String getSearchText()
	{
		return searchText;
	}
	
	@NonNull
	public List<SearchResult> getArticlesResults()
	{
		return articlesResults;
	}
	
	public void setArticlesResults(@NonNull List<SearchResult> results)
	{
		articlesResults = new ArrayList<>(results);
	}
	
	public void clearArticlesResults()
	{
		articlesResults = new ArrayList<>();
	}
	
	public DATE_FILTER getDateFilter()
	{
		return dateFilter;
	}
	
	/** The mids of the titles searched; empty for every title. */
	public List<String> getMidFilters()
	{
		return midFilters;
	}
	
	/**
	 * The filters as the filters screen lists them: the date filters, then every title of the
	 * catalogue after an entry for all of them, the current choices checked.
	 */
	public List<Item> getArticlesFilters()
	{
		final Context context = kcContext.getAndroidContext();
		final List<Item> items = new ArrayList<>();
		items.add(new Item(0, R.string.search_filter_date_header, null, false, null, null));
		for (DATE_FILTER filter : DATE_FILTER.values())
		{
			items.add(new Item(1, filter.textId, null, filter == dateFilter, filter, null));
		}
		items.add(new Item(0, R.string.search_filter_titles_header, null, false, null, null));
		items.add(new Item(2, 0, context.getString(R.string.search_filter_all_titles), midFilters.isEmpty(), null, null));
		for (KCTitle title : Utils.getRealmInstance().where(KCTitle.class).findAll().sort("position"))
		{
			items.add(new Item(2, 0, title.getName(), midFilters.contains(title.getMid()), null, title.getMid()));
		}
		return items;
	}
	
	/**
	 * Keeps the checked date filter and title as the filters of the next searches. When they change,
	 * the kept text and results, found with the others, are dropped, so the text is searched again.
	 */
	public void saveArticleFilters(List<Item> items)
	{
		final DATE_FILTER previousDateFilter = dateFilter;
		final List<String> previousMidFilters = new ArrayList<>(midFilters);
		for (Item item : items)
		{
			if (item.isChecked && item.type == 1)
			{
				dateFilter = item.dateFilter;
			} else if (item.isChecked && item.type == 2)
			{
				midFilters.clear();
				if (item.mid != null)
				{
					midFilters.add(item.mid);
				}
			}
		}
		if (dateFilter != previousDateFilter || !midFilters.equals(previousMidFilters))
		{
			searchText = null;
			clearArticlesResults();
		}
	}
	
	/**
	 * Drops the results whose issue is not in the local catalogue: a tap on them could not open
	 * it.
	 */
	public void checkSearchResults(List<SearchResult> results)
	{
		final Realm realm = Utils.getRealmInstance();
		for (Iterator<SearchResult> it = results.iterator(); it.hasNext(); )
		{
			if (realm.where(KCIssue.class).equalTo("mid", it.next().getIssueMid()).findFirst() == null)
			{
				it.remove();
			}
		}
	}
	
	/**
	 * Asks API v4 search.search for one page of the articles matching the terms, with the current
	 * filters; the answer comes on the main thread.
	 */
	public Single<SearchResponse> launchArticlesRequest(final String terms, final int page)
	{
		searchText = terms;
		final KCAPIRequestOperation operation = new KCAPIRequestOperation(kcContext, "search", "search");
		operation.addParam("search_text", terms);
		operation.addParam("page", page);
		if (dateFilter.months > 0)
		{
			final Calendar from = Calendar.getInstance();
			from.add(Calendar.MONTH, -dateFilter.months);
			operation.addParam("date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(from.getTime()));
		}
		operation.addParam("titles", new ArrayList<>(midFilters));
		return Single.<SearchResponse>create(emitter -> {
			operation.setListener(new KCBaseOperation.Listener<KCAPIRequestOperation, KCAPIRequestOperation.Response>()
			{
				@Override
				public void onSuccess(KCAPIRequestOperation op, KCAPIRequestOperation.Response response)
				{
					final SearchResponse searchResponse = GSON.fromJson(GSON.toJsonTree(response.result.get("value")), SearchResponse.class);
					if (searchResponse != null)
					{
						emitter.onSuccess(searchResponse);
					} else
					{
						emitter.onError(new IOException("search.search: no value in " + response));
					}
				}
				
				@Override
				public void onFailure(KCAPIRequestOperation op, KCBaseOperation.Error error)
				{
					emitter.onError(new IOException(error.message));
				}
			});
			kcContext.enqueueOperation(operation);
		}).observeOn(AndroidSchedulers.mainThread());
	}
}
