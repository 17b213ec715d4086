/*
 * Shows a note block in the article list, building on the text holder. On bind it checks the item
 * types of its neighbors in ArticleNativeAdapter, so a run of notes reads as one block. It also
 * colors the separator to match the display mode. The holder must be bound by an
 * ArticleNativeAdapter, because bindModel casts bindingAdapter to it.
 */
package evdarix.onereader

import android.view.View
import androidx.core.content.ContextCompat
import com.evdarix.onereader.R
import com.evdarix.onereader.data.DisplayMode
import evdarix.onereader.ArticleNativeAdapter.ArticleItemView

internal class ArticleNoteViewHolder(view: View) : ArticleTextViewHolder(view) {

    private val binding = ArticleNoteBinding.bind(view)

    override fun bindModel(model: ArticleItemView) {
        super.bindModel(model)
        // Example: notes at positions 4, 5 and 6 get top and bottom padding of (large, 0), (0, 0)
        // and (0, large).
        val defaultMargin =
            itemView.context.resources.getDimensionPixelSize(R.dimen.large_margin)
        val adapter = bindingAdapter as ArticleNativeAdapter
        // No padding on a side that touches another note
        val bottomMargin =
            if (bindingAdapterPosition + 1 < adapter.itemCount
                && adapter.getItemViewType(bindingAdapterPosition + 1) == ArticleNativeAdapter.ItemType.NOTE.ordinal
            ) {
                0
            } else {
                defaultMargin
            }
        val topMargin =
            if (bindingAdapterPosition - 1 >= 0
                && adapter.getItemViewType(bindingAdapterPosition - 1) == ArticleNativeAdapter.ItemType.NOTE.ordinal
            ) {
                0
            } else {
                defaultMargin
            }
        binding.noteLayout.setPadding(
            binding.noteLayout.paddingStart,
            topMargin,
            binding.noteLayout.paddingEnd,
            bottomMargin
        )
        setTextSelectable(model.isArticleTextSelectable)
    }

    override fun applyDisplayMode(model: ArticleItemView) {
        // The parent applies its own display mode first, and then only the separator color is set
        // here.
        super.applyDisplayMode(model)
        binding.separator.setBackgroundColor(
            ContextCompat.getColor(
                itemView.context,
                when (model.displayMode) {
                    DisplayMode.DARK -> R.color.or_article_note_separator_dark
                    DisplayMode.LIGHT -> R.color.or_article_note_separator_light
                    DisplayMode.AUTO -> R.color.or_article_note_separator
                }
            )
        )
    }

    companion object {
        private val TAG: String = ArticleNoteViewHolder::class.java.simpleName
    }
}
