/*
 * Subclasses set the heading text and call setTitles. Each call builds a new adapter, and the list
 * lays out horizontally under the heading. recycle detaches the adapter, so the old collection no
 * longer drives a row that is being reused.
 */
package com.evdarix.mlks.module.kiosk.catalog.views

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.lib.mlkc.model.KCTitle
import com.evdarix.mlks.core.KSRootActivity
import io.realm.OrderedRealmCollection
import io.realm.RealmRecyclerViewAdapter

/**
 * A catalogue row: a heading over a horizontal list of titles, one cell each; a tap on a cell
 * calls onTitleClick.
 */
abstract class KSKioskCatalogRowView(protected val activity: KSRootActivity) : LinearLayout(activity) {
    protected val headerView = TextView(activity)
    private val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
    private val listView = RecyclerView(activity)

    init {
        orientation = VERTICAL
        val padding = activity.appConfiguration.themeDefaultPadding(activity)
        headerView.setPadding(padding, padding, padding, padding)
        headerView.setTextColor(activity.appConfiguration.themeMainTextColor())
        addView(headerView)
        listView.layoutManager = layoutManager
        // A height of 0 with weight 1 gives the list whatever height the heading leaves.
        addView(listView, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    protected abstract fun onTitleClick(title: KCTitle)

    protected fun setTitles(titles: OrderedRealmCollection<KCTitle>?) {
        // With autoUpdate set to true, the adapter redraws as the Realm collection changes. A null
        // collection gives an empty row.
        listView.adapter = object : RealmRecyclerViewAdapter<KCTitle, RecyclerView.ViewHolder>(titles, true) {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val cell = TextView(activity)
                // Each cell takes a fixed width from the configuration and the full height of the
                // row.
                cell.layoutParams = ViewGroup.LayoutParams(
                    activity.appConfiguration.catalogCategoryCellWidth(activity), ViewGroup.LayoutParams.MATCH_PARENT)
                cell.setTextColor(activity.appConfiguration.themeMainTextColor())
                return object : RecyclerView.ViewHolder(cell) {}
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                // A null collection binds nothing and leaves the cell as it was.
                val title = data?.get(position) ?: return
                (holder.itemView as TextView).text = title.name
                // The listener is set again on each bind, so a reused cell opens the title now
                // bound to it, not an earlier one.
                holder.itemView.setOnClickListener { onTitleClick(title) }
            }
        }
    }

    /**
     * Lets the outer list prefetch this many cells of the nested horizontal list when the row
     * first scrolls into view.
     */
    fun setInitialItemPrefetchItemCount(count: Int) {
        layoutManager.initialPrefetchItemCount = count
    }

    fun recycle() {
        listView.adapter = null
    }
}
