/*
 * Adapts a list of nullable items into chips. Any item that is a RubricItem gets the menu_item
 * layout, and every other item, null included, gets the placeholder chip. The selected position is
 * held by the adapter and copied onto each RubricItem as it is bound, so selection never needs new
 * items. DiffUtil matches rubrics by title but counts contents as changed unless the very same
 * instance comes back, so a fresh list with equal titles still rebinds every chip.
 */
package evdarix.onereader

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.onereader.R

/**
 * The summary's rubric chips (placeholders while the articles load). The chip at the selected
 * position is shown selected.
 */
class RubricsAdapter : ListAdapter<ListItem?, RubricsAdapter.ItemViewHolder>(DIFF) {

    /**
     * Base of the items this adapter lists; RubricItem and SmallPlaceholderItem extend it.
     */
    abstract class ListItemModel : PageListAdapter.ListItemModel()

    /** Binds a chip: [bindItem] with its content, [rebindItem] with its display mode. */
    abstract class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bindItem(item: ListItem)

        abstract fun rebindItem(item: ListItem)
    }

    /**
     * A placeholder has no content to bind; only its tint follows the item's display mode.
     */
    private class PlaceholderViewHolder(view: View) : ItemViewHolder(view) {
        override fun bindItem(item: ListItem) = Unit

        override fun rebindItem(item: ListItem) {
            itemView.backgroundTintList = item.displayMode.resolveLoadingColor(itemView.context)
        }
    }

    private var selectedPosition = 0

    /**
     * Every item is notified, not just the old and new selection, because the previous selected
     * position is not kept; onBindViewHolder then recomputes isSelected for each rubric.
     */
    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        notifyItemRangeChanged(0, itemCount)
    }

    /**
     * Null items and non-rubric items both fall to PLACEHOLDER.
     */
    override fun getItemViewType(position: Int): Int = if (getItem(position) is RubricItem) RUBRIC else PLACEHOLDER

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == RUBRIC) {
            MenuItemViewHolder(inflater.inflate(R.layout.menu_item, parent, false))
        } else {
            PlaceholderViewHolder(inflater.inflate(R.layout.or_summary_rubric_placeholder_item, parent, false))
        }
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // A null item is not bound at all, so the holder keeps whatever it showed before.
        val item = getItem(position) ?: return
        (item as? RubricItem)?.isSelected = position == selectedPosition
        // isSelected is set before binding so the holder sees the current selection; with
        // selectedPosition 2, only the rubric at position 2 is marked and every other rubric is
        // cleared.
        holder.bindItem(item)
        holder.rebindItem(item)
    }

    private companion object {
        const val RUBRIC = 0
        const val PLACEHOLDER = 1

        val DIFF = object : DiffUtil.ItemCallback<ListItem?>() {
            override fun areItemsTheSame(oldItem: ListItem, newItem: ListItem): Boolean =
                oldItem === newItem || (oldItem is RubricItem && newItem is RubricItem && oldItem.title == newItem.title)

            override fun areContentsTheSame(oldItem: ListItem, newItem: ListItem): Boolean = oldItem === newItem
        }
    }
}
