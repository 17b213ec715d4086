/*
 * Binds one native article text block into an OrTextView. bindItem takes the full path through
 * onBindModel, which renders the HTML content, applies styling via bindModel and sets
 * selectability. bind only reapplies styling through bindModel. Both paths cast the item to
 * ArticleItemView, then log and ignore any model that is not an ArticleNativeTextModel.
 */
package evdarix.onereader

import android.view.View
import androidx.core.text.HtmlCompat
import com.evdarix.onereader.R
import com.evdarix.onereader.feature.article.model.ArticleNativeTextModel
import com.evdarix.onereader.feature.base.view.OrTextView
import com.evdarix.onereader.utils.AppLogger
import com.evdarix.onereader.utils.hide
import com.evdarix.onereader.utils.show

internal open class ArticleTextViewHolder(view: View) : ArticleAdapter.BaseAdapterHolder(view) {

    companion object {
        private val TAG: String = ArticleTextViewHolder::class.java.simpleName
    }

    /**
     * Looked up once on first access and reused for every later bind of this recycled holder.
     */
    private val articleText by lazy { itemView.findViewById<OrTextView>(R.id.article_native_text) }

    override fun bind(item: ListItem) {
        bindModel(item as ArticleAdapter.ArticleItemView)
    }

    override fun bindItem(item: ListItem) {
        onBindModel(item as ArticleAdapter.ArticleItemView)
    }

    open fun onBindModel(model: ArticleAdapter.ArticleItemView) {
        if (model !is ArticleNativeTextModel) {
            AppLogger.channel.d(TAG, "onModelUpdated: model wrong type $model")
            return
        }
        // Blank content hides the view instead of showing empty text; the styling and
        // selectability below still run either way.
        if (model.content.isNotBlank()) {
            articleText.text = HtmlCompat.fromHtml(model.content, HtmlCompat.FROM_HTML_MODE_LEGACY, null, null)
            articleText.show()
        } else {
            articleText.hide()
        }
        bindModel(model)
        setTextSelectable(model.isArticleTextSelectable) }

    open fun bindModel(model: ArticleAdapter.ArticleItemView) {
        if (model !is ArticleNativeTextModel) {
            AppLogger.channel.d(TAG, "onModelUpdated: model wrong type $model")
            return
        }
        with(articleText) {
            // A null multiplier or listener is skipped, so a recycled view keeps whatever value an
            // earlier model set.
            model.lineSpacingMultiplier
                ?.let { setLineSpacingMultiplier(it.toDouble()) }
            model.textSizeMultiplier
                ?.let { setTextSizeMultiplier(it.toDouble()) }
            model.onToggleNavListener
                ?.let { setOnToggleNavListener(it) }
            displayMode = model.displayMode
        }
    }

    /**
     * @see TextView.setTextIsSelectable
     * @param isTextSelectable boolean that indicates whether the text displayed in the TextView should be selectable
     */
    fun setTextSelectable(isTextSelectable: Boolean) {
        articleText.setTextIsSelectable(isTextSelectable)
    }

}
