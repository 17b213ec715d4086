/*
 * Lists article filter rows from a list of Item: type 0 is a header, type 1 is a value of the
 * first choice group labelled from a string resource, and type 2 is a value of the second group
 * labelled by its own text. Tapping an unchecked value checks it and unchecks the other values of
 * the same group, so each group behaves like a radio group; tapping a checked value does nothing.
 * setData keeps the caller's list and getData returns that same list, with check states written
 * straight into its Item objects.
 */
package com.evdarix.mlks.core.ui.search.articles.filters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evdarix.mlks.R;

import java.util.ArrayList;
import java.util.List;

public class ArticlesFiltersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	
	// ****
	// Inner classes
	// ****
	
	public static class HeaderViewHolder extends RecyclerView.ViewHolder
	{
		public final TextView text;
		
		public HeaderViewHolder(View itemView)
		{
			super(itemView);
			text = (TextView) itemView.findViewById(R.id.text);
		}
	}
	
	public static class ItemViewHolder extends RecyclerView.ViewHolder
	{
		
		public final TextView text;
		public final CheckBox checkBox;
		
		public ItemViewHolder(View itemView)
		{
			super(itemView);
			text = (TextView) itemView.findViewById(R.id.text);
			checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
		}
	}
	
	// ****
	// Fields
	// ****
	
	public List<Item> items = new ArrayList<>();
	
	// ****
	// RecyclerView.Adapter implementation
	// ****
	
	@Override
	public int getItemViewType(int position)
	{
		// Both value groups map to view type 1, since they share one layout and holder.
		return items.get(position).type == 0 ? 0 : 1;
	}
	
	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
	{
		final Item item = items.get(position);
		
		if (item.type == 0)
		{
			((HeaderViewHolder) holder).text.setText(item.textId);
		} else if (item.type == 1) // values of the first choice group
		{
			ItemViewHolder itemHolder = (ItemViewHolder) holder;
			itemHolder.text.setText(item.textId);
			itemHolder.checkBox.setChecked(item.isChecked);
			itemHolder.itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Only an unchecked row changes the selection, so a group can't be left with
					// nothing checked by tapping.
					if (!itemHolder.checkBox.isChecked())
					{
						selectFirstChoice(position);
					}
				}
			});
		} else // values of the second choice group
		{
			ItemViewHolder itemHolder = (ItemViewHolder) holder;
			itemHolder.text.setText(item.text);
			itemHolder.checkBox.setChecked(item.isChecked);
			itemHolder.itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (!itemHolder.checkBox.isChecked())
					{
						selectSecondChoice(position);
					}
				}
			});
		}
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		if (viewType == 0)
		{
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_article_filters_item_header, parent, false);
			return new HeaderViewHolder(view);
		} else
		{
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_article_filters_item_value, parent, false);
			return new ItemViewHolder(view);
		}
	}
	
	@Override
	public int getItemCount()
	{
		return items.size();
	}
	
	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder)
	{
		// Drops the click listener of a recycled row until it is bound again.
		holder.itemView.setOnClickListener(null);
	}
	
	// ****
	// Toolkit specific
	// ****
	
	public void setData(List<Item> data)
	{
		// Keeps the given list itself, so changes made here are visible to whoever holds it.
		this.items = data;
		notifyDataSetChanged();
	}
	
	public List<Item> getData()
	{
		return this.items;
	}
	
	public final void selectFirstChoice(int position)
	{
		// Example: items [header, A, B, header, X, Y] and a tap on B at 2 uncheck A and check B,
		// leaving X and Y as they were.
		for (int i = 0; i < items.size(); ++i)
		{
			Item item = items.get(i);
			if (item.type == 1)
			{
				item.isChecked = i == position;
				notifyItemChanged(i);
			}
		}
	}
	
	public final void selectSecondChoice(int position)
	{
		// Same walk as selectFirstChoice, but only type-2 rows change; each of them is rebound
		// through notifyItemChanged.
		for (int i = 0; i < items.size(); ++i)
		{
			Item item = items.get(i);
			if (item.type == 2)
			{
				item.isChecked = i == position;
				notifyItemChanged(i);
			}
		}
	}
}
