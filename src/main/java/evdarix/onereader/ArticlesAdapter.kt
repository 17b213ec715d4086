package evdarix.onereader

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.onereader.R

/**
 * The summary's article list: article rows (small or big image), the search result counter and
 * the placeholders shown while the articles load. A tap on a row runs its onClick, a long tap its
 * onLongClick.
 */
class ArticlesAdapter : ListAdapter<ListItem, ArticlesAdapter.ListItemViewHolder>(DIFF) {

    enum class ItemType {
        ARTICLE,
        ARTICLE_BIG_IMAGE,
        SEARCH_RESULT_COUNTER,
        PLACEHOLDER
    }

    /** A row of the list, drawn by the holder of its [type]. */
    abstract class ListItemModel(open var type: ItemType) : ListItem()

    /** Binds a row: [bindModel] with its content, [bindColors] with its display mode. */
    abstract class ListItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bindModel(item: ListItem)

        open fun updateModel(item: ListItem) = bindModel(item)

        open fun bindColors(model: ListItemModel) {}

        /** The row leaves the screen: pending work for it is dropped. */
        open fun recycle() {}
    }

    /** A page of an article list, shown in the display mode and text settings it carries. */
    open class DisplayModel : ListItem()

    /** A holder of [DisplayModel]s: [onModelBound] once per model, [onModelUpdated] for its settings. */
    abstract class BaseAdapterHolder<T : DisplayModel>(view: View) : ListItemViewHolder(view) {
        abstract fun onModelBound(model: T)

        abstract fun onModelUpdated(model: T)

        @Suppress("UNCHECKED_CAST")
        override fun bindModel(item: ListItem) {
            onModelBound(item as T)
            onModelUpdated(item)
        }

        @Suppress("UNCHECKED_CAST")
        override fun updateModel(item: ListItem) = onModelUpdated(item as T)
    }

    private class PlaceholderViewHolder(view: View) : ListItemViewHolder(view) {
        override fun bindModel(item: ListItem) {
            itemView.backgroundTintList = item.displayMode.resolveLoadingColor(itemView.context)
        }
    }

    override fun getItemViewType(position: Int): Int =
        ((getItem(position) as? ListItemModel)?.type ?: ItemType.PLACEHOLDER).ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListItemViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (ItemType.values()[viewType]) {
            ItemType.ARTICLE, ItemType.ARTICLE_BIG_IMAGE ->
                ArticleSummaryViewHolder(inflater.inflate(R.layout.or_summary_article_item, parent, false))
            ItemType.SEARCH_RESULT_COUNTER ->
                SearchCounterViewHolder(inflater.inflate(R.layout.or_summary_search_counter_item, parent, false))
            ItemType.PLACEHOLDER ->
                PlaceholderViewHolder(inflater.inflate(R.layout.or_summary_placeholder_item, parent, false))
        }
    }

    override fun onBindViewHolder(holder: ListItemViewHolder, position: Int) {
        val item = getItem(position)
        holder.bindModel(item)
        (item as? ListItemModel)?.let { holder.bindColors(it) }
        val onLongClick = (item as? ArticleItem)?.onLongClick
        holder.itemView.setOnLongClickListener(onLongClick?.let { { _: View -> it(); true } })
    }

    override fun onViewRecycled(holder: ListItemViewHolder) {
        super.onViewRecycled(holder)
        holder.recycle()
    }

    private companion object {
        // Rows are rebuilt with fresh callbacks on every list, so each one is bound again.
        val DIFF = object : DiffUtil.ItemCallback<ListItem>() {
            override fun areItemsTheSame(oldItem: ListItem, newItem: ListItem): Boolean =
                oldItem === newItem || (oldItem is ArticleItem && newItem is ArticleItem &&
                    oldItem.type == newItem.type && oldItem.title == newItem.title)

            override fun areContentsTheSame(oldItem: ListItem, newItem: ListItem): Boolean = oldItem === newItem
        }
    }
}
