/*
 * Lays out one native article as a vertical list of blocks, with one holder per block kind. Text
 * blocks are further split by ModelType, so each text holder is styled once when it is created.
 * submitList swaps in the whole list and rebinds every row. Each bind runs bindItem, bind and
 * rebind, then applyDisplayMode, so content is set before styling. A section block nests another
 * instance of this adapter and copies its own settings into its children before handing them over.
 */
package evdarix.onereader

import android.graphics.Typeface
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evdarix.onereader.R
import com.evdarix.onereader.feature.article.model.ArticleNativeHeaderModel
import com.evdarix.onereader.feature.article.model.ArticleNativeImageModel
import com.evdarix.onereader.feature.article.model.ArticleNativeSectionModel
import com.evdarix.onereader.feature.article.model.ArticleNativeTextModel
import com.evdarix.onereader.feature.article.model.ArticleParentIssueModel
import com.evdarix.onereader.feature.article.model.NextArticleModel
import com.evdarix.onereader.feature.base.view.OrTextView
import com.evdarix.onereader.feature.base.view.isDarkIn

/**
 * The blocks of one native article (header, texts, images, notes, sections, next article) in a
 * vertical list. The display settings of each item are applied when it is bound.
 */
open class ArticleNativeAdapter : RecyclerView.Adapter<evdarix.onereader.BaseAdapterHolder>() {

    /** One block of a native article page, with the display settings it is shown with. */
    abstract class ArticleItemView : ListItem() {
        /**
         * Null leaves the multiplier unset. Values are written by the page holder in
         * ArticleAdapter3 or copied from a section by applySettings.
         */
        var textSizeMultiplier: Double? = null
        var lineSpacingMultiplier: Double? = null
        open val isArticleTextSelectable: Boolean = false
        /**
         * The listeners are private with setters and read-only getters, so applySettings can copy
         * them directly while other code can only read or replace them.
         */
        private var toggleNavListener: ((Boolean?) -> Unit)? = null
        private var clickListener: ((View, Any) -> Unit)? = null
        val onToggleNavListener: ((Boolean?) -> Unit)? get() = toggleNavListener
        val onClickListener: ((View, Any) -> Unit)? get() = clickListener

        fun setOnToggleNavListener(listener: ((Boolean?) -> Unit)?) {
            toggleNavListener = listener
        }

        fun setOnClickListener(listener: ((View, Any) -> Unit)?) {
            clickListener = listener
        }

        /** Copies the display settings and listeners of [from], on this block and the blocks it holds. */
        open fun applySettings(from: ArticleItemView) {
            displayMode = from.displayMode
            textSizeMultiplier = from.textSizeMultiplier
            lineSpacingMultiplier = from.lineSpacingMultiplier
            toggleNavListener = from.toggleNavListener
            clickListener = from.clickListener
        }
    }

    /**
     * The ordinals here feed the view types of text blocks: each text's ordinal is added to
     * TEXT's. Reordering the entries changes those numbers but keeps them consistent within one
     * run.
     */
    enum class ModelType {
        NO_IMAGE_HEADER, FULL_HEIGHT_HEADER, HALF_HEIGHT_HEADER, HALF_WIDTH_HEADER,
        CAPTION, PARAGRAPH, HEADING, INTER_TITLE, NOTE, QUOTE, QUOTE_AUTHOR, SUB_THEME, QUESTION, ANSWER, DROP_CAP
    }

    /**
     * TEXT must stay last. Text view types start at its ordinal, so with TEXT at 8 they run from 8
     * to 22 and never meet the ordinal of another ItemType.
     */
    enum class ItemType { HEADER, IMAGE_HEADER, IMAGE, NOTE, SECTION, SPACE, NEXT_ARTICLE, PARENT_ISSUE, TEXT }

    /** Holder of one block; [applyDisplayMode] restyles it for the block's display mode. */
    abstract class ItemHolder(view: View) : evdarix.onereader.BaseAdapterHolder(view) {
        /**
         * Does nothing by default, for blocks whose look does not depend on the display mode.
         */
        open fun applyDisplayMode(model: ArticleItemView) {}
        open fun recycle() {}
    }

    /**
     * The cast in bind is unchecked. It relies on each holder receiving only the model class its
     * view type was chosen for.
     */
    abstract class BaseAdapterHolder<T>(view: View) : ItemHolder(view) {
        open fun bindModel(model: T) {}

        @Suppress("UNCHECKED_CAST")
        override fun bind(item: ListItem) = bindModel(item as T)
    }

    /**
     * Holds the given list itself. Later changes to that list reach the screen only with another
     * notify.
     */
    private var items: List<ArticleItemView> = emptyList()

    /**
     * No diffing takes place. Every row is rebound and restyled, which is also how new display
     * settings written into the items reach the views.
     */
    fun submitList(list: List<ArticleItemView>) {
        items = list
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    /** Texts get one view type per [ModelType] after the [ItemType]s, as their style differs. */
    override fun getItemViewType(position: Int): Int = when (val item = items[position]) {
        is ArticleNativeHeaderModel ->
            if (item.type == ModelType.NO_IMAGE_HEADER) ItemType.HEADER.ordinal else ItemType.IMAGE_HEADER.ordinal
        is ArticleNativeImageModel -> ItemType.IMAGE.ordinal
        is ArticleNativeTextModel ->
            if (item.type == ModelType.NOTE) ItemType.NOTE.ordinal else ItemType.TEXT.ordinal + item.type.ordinal
        is ArticleNativeSectionModel -> ItemType.SECTION.ordinal
        is NextArticleModel -> ItemType.NEXT_ARTICLE.ordinal
        is ArticleParentIssueModel -> ItemType.PARENT_ISSUE.ordinal
        else -> ItemType.SPACE.ordinal
    }

    /**
     * Worked example: a PARAGRAPH text (ordinal 5) has view type 8 + 5 = 13. That matches none of
     * the ordinals below and reaches the last branch, where entries[13 − 8] gives PARAGRAPH back
     * and the view is styled at 16sp, normal. A NOTE text never reaches that branch, because it
     * has its own view type 3.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): evdarix.onereader.BaseAdapterHolder {
        val inflater = LayoutInflater.from(parent.context)
        fun inflate(layout: Int) = inflater.inflate(layout, parent, false)
        return when (viewType) {
            ItemType.HEADER.ordinal -> ArticleHeaderViewHolder(inflate(R.layout.article_header))
            // Uses the same layout as HEADER; only the holder differs.
            ItemType.IMAGE_HEADER.ordinal -> ImageHeaderViewHolder(inflate(R.layout.article_header))
            ItemType.IMAGE.ordinal -> ArticleImageViewHolder(inflate(R.layout.article_image))
            ItemType.NOTE.ordinal -> ArticleNoteViewHolder(inflate(R.layout.article_note))
            // A section reuses the article layout, whose root is a RecyclerView, as
            // SectionViewHolder's init requires.
            ItemType.SECTION.ordinal -> SectionViewHolder(inflate(R.layout.article))
            ItemType.NEXT_ARTICLE.ordinal -> NextArticleViewHolder(inflate(R.layout.article_next))
            ItemType.PARENT_ISSUE.ordinal -> ParentIssueViewHolder(inflate(R.layout.article_parent_issue))
            ItemType.SPACE.ordinal -> ModelViewHolder(inflate(R.layout.article_space))
            else -> ArticleTextViewHolder(inflate(R.layout.article_text).also {
                styleText(it as OrTextView, ModelType.entries[viewType - ItemType.TEXT.ordinal])
            })
        }
    }

    override fun onBindViewHolder(holder: evdarix.onereader.BaseAdapterHolder, position: Int) {
        val item = items[position]
        // Content is bound first and display mode last, so styling sees the views as the content
        // left them.
        holder.bindItem(item)
        holder.bind(item)
        holder.rebind(item)
        (holder as? ItemHolder)?.applyDisplayMode(item)
    }

    override fun onViewRecycled(holder: evdarix.onereader.BaseAdapterHolder) {
        (holder as? ItemHolder)?.recycle()
        // The holder's own recycle runs before the shared clear.
        holder.clear()
    }

    /**
     * Converts the size from sp to pixels with the display metrics: with a scaled density of 2,
     * 19sp becomes 38px. setTypeface keeps the current typeface family and changes only its style.
     */
    private fun styleText(view: OrTextView, type: ModelType) {
        val (sizeSp, style) = when (type) {
            ModelType.HEADING -> 19f to Typeface.BOLD
            ModelType.INTER_TITLE, ModelType.SUB_THEME -> 18f to Typeface.BOLD
            ModelType.QUESTION -> 16f to Typeface.BOLD
            ModelType.QUOTE -> 19f to Typeface.ITALIC
            ModelType.QUOTE_AUTHOR, ModelType.CAPTION -> 13f to Typeface.ITALIC
            else -> 16f to Typeface.NORMAL
        }
        view.setTypeface(view.typeface, style)
        view.setBaseTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp, view.resources.displayMetrics))
    }

    /** A header with its image above the texts (full height, half height or half width). */
    private class ImageHeaderViewHolder(view: View) : BaseAdapterHolder<ArticleItemView>(view) {
        /**
         * Reuses the article_header layout through ArticleHeaderBinding, so the whole header is
         * drawn by its ArticleHeaderView.
         */
        private val binding = ArticleHeaderBinding.bind(view)

        override fun bindModel(model: ArticleItemView) {
            binding.header.setModel(model as ArticleNativeHeaderModel)
            // A tap anywhere on the header calls the nav toggle with null, not with true or false.
            // Nothing happens when no listener is set.
            binding.root.setOnClickListener { model.onToggleNavListener?.invoke(null) }
        }

        override fun applyDisplayMode(model: ArticleItemView) = binding.header.applyDisplayMode(model.displayMode)
    }

    /** A group of blocks, listed inside a tinted box. */
    private class SectionViewHolder(view: View) : BaseAdapterHolder<ArticleItemView>(view) {
        /**
         * Each section holder owns one inner adapter and keeps reusing it for every section it is
         * bound to.
         */
        private val adapter = ArticleNativeAdapter()

        init {
            (view as RecyclerView).apply {
                // As a row, the list is as tall as its blocks, not as the article's list
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                layoutManager = LinearLayoutManager(view.context)
                // With nested scrolling off, the inner list leaves all scrolling to the article's
                // list.
                isNestedScrollingEnabled = false
                adapter = this@SectionViewHolder.adapter
            }
        }

        override fun bindModel(model: ArticleItemView) {
            val section = model as ArticleNativeSectionModel
            // At each bind, the children take the section's display mode, text multipliers and
            // listeners, overwriting what they held. The section's settings therefore decide how
            // its blocks look.
            section.items.forEach { it.applySettings(section) }
            adapter.submitList(section.items)
        }

        override fun applyDisplayMode(model: ArticleItemView) {
            // Tints the box from the section's own display mode, separately from the colours its
            // blocks apply.
            itemView.setBackgroundColor(itemView.context.getColor(
                if (model.displayMode.isDarkIn(itemView.context)) R.color.or_article_section_dark else R.color.or_article_section_light
            ))
        }
    }

    /** The card of the article that follows; a tap opens it. */
    private class NextArticleViewHolder(view: View) : BaseAdapterHolder<ArticleItemView>(view) {
        private val title = view.findViewById<TextView>(R.id.article_description)
        private val readingTime = view.findViewById<TextView>(R.id.reading_time_text)
        private val image = view.findViewById<ImageView>(R.id.article_image)

        override fun bindModel(model: ArticleItemView) {
            val next = model as NextArticleModel
            title.text = next.title
            readingTime.text = next.readingTime?.let { itemView.resources.getString(R.string.or_reading_time, it) }
            // Hidden when there is no reading time, in which case the text set above is null.
            readingTime.visibility = if (next.readingTime == null) View.GONE else View.VISIBLE
            image.visibility = if (next.image == null) View.GONE else View.VISIBLE
            next.image?.let { Glide.with(image).load(it.url).into(image) }
            // The tap passes the card view and the model to the listener set through
            // setOnClickListener. With no listener set, nothing happens.
            itemView.setOnClickListener { next.onClickListener?.invoke(itemView, next) }
        }

        override fun applyDisplayMode(model: ArticleItemView) {
            val color = itemView.context.getColor(
                if (model.displayMode.isDarkIn(itemView.context)) R.color.or_article_text_dark else R.color.or_article_text_light
            )
            title.setTextColor(color)
            readingTime.setTextColor(color)
        }
    }

    /** The issue the article comes from; a tap opens it. */
    private class ParentIssueViewHolder(view: View) : BaseAdapterHolder<ArticleItemView>(view) {
        private val description = view.findViewById<TextView>(R.id.issueDescription)

        override fun bindModel(model: ArticleItemView) {
            val issue = model as ArticleParentIssueModel
            // Null parts are skipped. A title and date with no number give "title · date", and
            // with all three null the text is empty.
            description.text = listOfNotNull(issue.title, issue.number, issue.releaseDate).joinToString(" · ")
            // Each of the three views reports the view that was actually tapped, together with the
            // issue model.
            listOf(itemView, description, itemView.findViewById(R.id.openIssue)).forEach { view ->
                view.setOnClickListener { issue.onClickListener?.invoke(it, issue) }
            }
        }
    }
}
