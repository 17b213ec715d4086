/*
 * Shows one reader page per DisplayModel and picks the holder by the model's class: a nested block
 * list for native articles, or a web, advert or loading page. Before each bind, withListeners
 * writes this adapter's nav callbacks into the model itself. DIFF chooses between a full bind
 * (bindItem, bind, then rebind) and a restyle. Two matched pages of the same non-native class get
 * a Unit payload and are only rebound. A changed native page gets no payload and is bound in full.
 * Holders are cleared when recycled.
 */
package evdarix.onereader

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.onereader.R
import com.evdarix.onereader.feature.article.model.ArticlesPageAdvertisementModel
import com.evdarix.onereader.feature.article.model.ArticlesPageLoadingModel
import com.evdarix.onereader.feature.article.model.ArticlesPageNativeModel
import com.evdarix.onereader.feature.article.model.ArticlesPageWebModel
import com.evdarix.onereader.feature.base.view.isDarkIn

/**
 * The pages of the articles reader, one article (or advert) a page. A page whose display settings
 * changed is only restyled ([BaseAdapterHolder.rebind]); another page is bound anew.
 */
class ArticleAdapter3(
    private val recyclerView: RecyclerView,
    private val onToggleNav: (Boolean?) -> Unit,
    private val isNavVisible: () -> Boolean,
    private val onItemClick: (View, Any) -> Unit,
) : ListAdapter<ArticleAdapter3.DisplayModel, evdarix.onereader.BaseAdapterHolder>(DIFF) {

    typealias DisplayModel = evdarix.onereader.DisplayModel

    /**
     * The holder is typed by its model. bind runs onModelBound and then onModelUpdated, while a
     * payload bind runs only onModelUpdated. Work needed once per new model therefore goes in
     * onModelBound, and styling goes in onModelUpdated. The unchecked cast relies on
     * getItemViewType having given the holder its own model class.
     */
    abstract class BaseAdapterHolder<T>(view: View) : evdarix.onereader.BaseAdapterHolder(view) {
        open fun onModelBound(model: T) {}
        open fun onModelUpdated(model: T) {}

        @Suppress("UNCHECKED_CAST")
        override fun bind(item: ListItem) {
            onModelBound(item as T)
            onModelUpdated(item)
        }

        @Suppress("UNCHECKED_CAST")
        override fun rebind(item: ListItem) = onModelUpdated(item as T)
    }

    private enum class PageType { NATIVE, WEB, ADVERTISEMENT, LOADING }

    /**
     * The enum ordinal serves as the view type, and onCreateViewHolder reads it back through
     * entries, so both sides stay in step if the enum is reordered. Any unmatched model gets the
     * loading page, ArticlesPageLoadingModel included.
     */
    override fun getItemViewType(position: Int): Int = when (getItem(position)) {
        is ArticlesPageNativeModel -> PageType.NATIVE
        is ArticlesPageWebModel -> PageType.WEB
        is ArticlesPageAdvertisementModel -> PageType.ADVERTISEMENT
        else -> PageType.LOADING
    }.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): evdarix.onereader.BaseAdapterHolder {
        val inflater = LayoutInflater.from(parent.context)
        fun inflate(layout: Int) = inflater.inflate(layout, parent, false)
        return when (PageType.entries[viewType]) {
            PageType.NATIVE -> NativePageViewHolder(inflate(R.layout.article), onItemClick)
            PageType.WEB -> ArticlesPageViewHolder(inflate(R.layout.articles_page_web))
            PageType.ADVERTISEMENT -> AdvertisementViewHolder(recyclerView, inflate(R.layout.ad_layout))
            PageType.LOADING -> DisplayModeViewHolder(inflate(R.layout.or_loading_layout))
        }
    }

    override fun onBindViewHolder(holder: evdarix.onereader.BaseAdapterHolder, position: Int) {
        val item = withListeners(getItem(position))
        holder.bindItem(item)
        holder.bind(item)
        holder.rebind(item)
    }

    override fun onBindViewHolder(holder: evdarix.onereader.BaseAdapterHolder, position: Int, payloads: MutableList<Any>) {
        // An empty payload list means a full bind. The only payload produced here is Unit from
        // getChangePayload, and any payload means a restyle through rebind alone.
        if (payloads.isEmpty()) onBindViewHolder(holder, position)
        else holder.rebind(withListeners(getItem(position)))
    }

    override fun onViewRecycled(holder: evdarix.onereader.BaseAdapterHolder) = holder.clear()

    /**
     * Writes into the list's own model, so a page always carries this adapter's current callbacks
     * at bind time. Only advert models get the isNavVisible provider.
     */
    private fun withListeners(item: DisplayModel): DisplayModel = item.also {
        it.onToggleNavListener = onToggleNav
        (it as? ArticlesPageAdvertisementModel)?.isNavVisible = isNavVisible
    }

    /** A native article: its blocks in a vertical list, on the background of its display mode. */
    private class NativePageViewHolder(view: View, private val onItemClick: (View, Any) -> Unit) :
        BaseAdapterHolder<ArticlesPageNativeModel>(view) {
        private val adapter = ArticleNativeAdapter()

        init {
            (view as RecyclerView).apply {
                layoutManager = LinearLayoutManager(view.context)
                adapter = this@NativePageViewHolder.adapter
            }
        }

        /**
         * A recycled page view may still be scrolled somewhere inside the previous article, so a
         * newly bound model starts at its first block.
         */
        override fun onModelBound(model: ArticlesPageNativeModel) {
            (itemView as RecyclerView).scrollToPosition(0)
        }

        /**
         * Every block takes the page's display mode, text multipliers and listeners before
         * submission, because ArticleNativeAdapter applies settings when it binds. Its submitList
         * then rebinds every block.
         */
        override fun onModelUpdated(model: ArticlesPageNativeModel) {
            model.items.forEach {
                it.displayMode = model.displayMode
                it.textSizeMultiplier = model.textSizeMultiplier
                it.lineSpacingMultiplier = model.lineSpacingMultiplier
                it.setOnToggleNavListener(model.onToggleNavListener)
                it.setOnClickListener(onItemClick)
            }
            adapter.submitList(model.items)
            itemView.setBackgroundColor(itemView.context.getColor(
                if (model.displayMode.isDarkIn(itemView.context)) R.color.or_article_background_dark else R.color.or_article_background_light
            ))
        }
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<DisplayModel>() {
            // Two native pages are the same page when their first blocks are equal. A page with no
            // blocks matches only another empty native page. Loading pages always match each
            // other, and pages of different classes never match.
            override fun areItemsTheSame(oldItem: DisplayModel, newItem: DisplayModel): Boolean = when {
                oldItem is ArticlesPageNativeModel && newItem is ArticlesPageNativeModel ->
                    oldItem.items.firstOrNull() == newItem.items.firstOrNull()
                oldItem is ArticlesPageWebModel && newItem is ArticlesPageWebModel -> oldItem.url == newItem.url
                oldItem is ArticlesPageAdvertisementModel && newItem is ArticlesPageAdvertisementModel -> oldItem.image == newItem.image
                else -> oldItem is ArticlesPageLoadingModel && newItem is ArticlesPageLoadingModel
            }

            // Relies on the models' equals, which decides when a matched page counts as changed
            // and reaches getChangePayload.
            override fun areContentsTheSame(oldItem: DisplayModel, newItem: DisplayModel): Boolean = oldItem == newItem

            /** Same page, other settings: restyled without being bound anew. */
            override fun getChangePayload(oldItem: DisplayModel, newItem: DisplayModel): Any? =
                if (oldItem.javaClass == newItem.javaClass && oldItem !is ArticlesPageNativeModel) Unit else null
        }
    }
}
