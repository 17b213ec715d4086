/*
 * Backs the search results list: positions below the data size are article rows inflated from a
 * layout, and one extra last position, present while footerVisible is set, is a bare ProgressBar.
 * Binding that footer posts a single onFooterVisible call to the data listener, which can then
 * append a page through addData, while setData replaces the list. Taps on a row reach the click
 * listener until destroy drops both listeners.
 */
package com.evdarix.mlks.core.ui.search.articles;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.evdarix.lib.mlkc.model.api.search.response.SearchResult;
import com.evdarix.mlks.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The articles found, one row each (title, abstract, issue and page), and a loading footer while
 * a next page can be asked for.
 */
public class SearchArticlesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	/** Told when the loading footer comes into view, to load the next page. */
	public interface DataListener
	{
		void onFooterVisible();
	}
	
	/** What the search screen does on the panel's taps. */
	public interface OnClickListener
	{
		void onClickArticle(SearchResult result);
		
		void onClickArticleSuggestion(String suggestion);
		
		void onSearchArticleNewSearch();
		
		void onCloseKeyboard();
	}
	
	public static class ArticleViewHolder extends RecyclerView.ViewHolder
	{
		public final TextView title;
		public final TextView abstractText;
		public final TextView issue;
		
		public ArticleViewHolder(View itemView)
		{
			super(itemView);
			title = itemView.findViewById(R.id.textViewArticleTitle);
			abstractText = itemView.findViewById(R.id.textViewArticleAbstract);
			issue = itemView.findViewById(R.id.textViewArticleIssue);
		}
	}
	
	private final Context context;
	@Nullable
	private OnClickListener clickListener;
	@Nullable
	private DataListener dataListener;
	private List<SearchResult> data = new ArrayList<>();
	/**
	 * Decides whether the footer counts in getItemCount; it changes only through
	 * notifyFooterVisible, so the list is told of each change.
	 */
	private boolean footerVisible;
	/** Set once the footer asked for the next page, so a rebind does not ask again. */
	private boolean footerNotified;
	
	public SearchArticlesAdapter(Context context, @Nullable OnClickListener clickListener, @Nullable DataListener dataListener)
	{
		this.context = context;
		this.clickListener = clickListener;
		this.dataListener = dataListener;
	}
	
	public void setData(List<SearchResult> results)
	{
		// Copies the list, so the caller's later edits do not reach the adapter unannounced.
		data = new ArrayList<>(results);
		footerNotified = false;
		notifyDataSetChanged();
	}
	
	public void addData(List<SearchResult> results)
	{
		final int start = data.size();
		data.addAll(results);
		// Cleared so the footer, pushed below the new rows, may ask for the following page when it
		// is bound again.
		footerNotified = false;
		// For 10 rows plus 5 more, positions 10 to 14 are inserted, and a visible footer moves
		// from 10 to 15.
		notifyItemRangeInserted(start, results.size());
	}
	
	public List<SearchResult> getData()
	{
		return data;
	}
	
	public void notifyFooterVisible(boolean visible)
	{
		if (footerVisible != visible)
		{
			footerVisible = visible;
			if (visible)
			{
				// The footer's position equals the data size, for example 20 with 20 articles, one
				// past the last row.
				notifyItemInserted(data.size());
			} else
			{
				notifyItemRemoved(data.size());
			}
		}
	}
	
	public void destroy()
	{
		clickListener = null;
		dataListener = null;
	}
	
	@Override
	public int getItemCount()
	{
		return data.size() + (footerVisible ? 1 : 0);
	}
	
	@Override
	public int getItemViewType(int position)
	{
		// Type 0 is an article row and type 1 the footer, the split that onCreateViewHolder relies
		// on.
		return position < data.size() ? 0 : 1;
	}
	
	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
	{
		if (viewType == 1)
		{
			// The anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
			return new RecyclerView.ViewHolder(new ProgressBar(context)) {};
		}
		return new ArticleViewHolder(LayoutInflater.from(context).inflate(R.layout.search_article_item, parent, false));
	}
	
	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
	{
		if (!(holder instanceof ArticleViewHolder))
		{
			// Posted: the next page's answer changes the list, which can't happen during a layout.
			if (!footerNotified)
			{
				footerNotified = true;
				holder.itemView.post(() -> {
					if (dataListener != null)
					{
						dataListener.onFooterVisible();
					}
				});
			}
			return;
		}
		final SearchResult result = data.get(position);
		final ArticleViewHolder articleHolder = (ArticleViewHolder) holder;
		articleHolder.title.setText(result.getTitle());
		articleHolder.abstractText.setText(result.getAbstractText());
		articleHolder.issue.setText(context.getString(R.string.search_article_issue_page, result.getIssueName(), result.getPage()));
		// The listener is read at tap time, so taps after destroy do nothing.
		articleHolder.itemView.setOnClickListener(v -> {
			if (clickListener != null)
			{
				clickListener.onClickArticle(result);
			}
		});
	}
}
