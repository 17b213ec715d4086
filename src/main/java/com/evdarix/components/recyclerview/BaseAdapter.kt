package com.evdarix.components.recyclerview

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * An adapter over a list of items, each of which carries its own view type; subclasses create
 * the holder for a view type and the holder binds its item.
 */
abstract class BaseAdapter<T : BaseAdapter.ItemData>(val items: MutableList<T>) :
    RecyclerView.Adapter<BaseAdapter.ViewHolder<T>>() {

    abstract class ItemData(val viewType: Int)

    abstract class ViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(data: T)
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = items[position].viewType

    override fun onBindViewHolder(holder: ViewHolder<T>, position: Int) {
        holder.bind(items[position])
    }
}
