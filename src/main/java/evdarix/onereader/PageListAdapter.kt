package evdarix.onereader

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.onereader.R

/**
 * A list of placeholder rows (PageFooterViewHolder) shown while the reader's lists load: each row
 * is bound with its content ([ItemViewHolder.bindItem]), then tinted for its display mode
 * ([ItemViewHolder.bind]).
 */
class PageListAdapter : ListAdapter<PageListAdapter.ListItemModel, PageListAdapter.ItemViewHolder>(DIFF) {

    abstract class ListItemModel : ListItem()

    abstract class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bindItem(item: ListItem)

        abstract fun bind(item: ListItem)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder =
        PageFooterViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.footer, parent, false))

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = getItem(position)
        holder.bindItem(item)
        holder.bind(item)
    }

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<ListItemModel>() {
            override fun areItemsTheSame(oldItem: ListItemModel, newItem: ListItemModel) = oldItem === newItem
            override fun areContentsTheSame(oldItem: ListItemModel, newItem: ListItemModel) = oldItem.displayMode == newItem.displayMode
        }
    }
}

/** Draws the [placeholder] image over the row. */
fun FrameLayout.setPlaceholder(@DrawableRes placeholder: Int) {
    foreground = ContextCompat.getDrawable(context, placeholder)
}
