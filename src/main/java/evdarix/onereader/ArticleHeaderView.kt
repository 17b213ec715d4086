/*
 * Shows a native article's header from an ArticleNativeHeaderModel. setModel fills the text
 * fields, hides the empty ones and loads the image. applyDisplayMode only recolours, so the
 * display mode can change without resetting the content. Child views are looked up on first use
 * and then cached.
 */
package evdarix.onereader

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.bumptech.glide.Glide
import com.evdarix.onereader.R
import com.evdarix.onereader.data.DisplayMode
import com.evdarix.onereader.feature.article.model.ArticleNativeHeaderModel
import com.evdarix.onereader.feature.base.view.isDarkIn

/**
 * The header of a native article: rubric, surtitle, title, subtitle, author and reading time, with
 * the article's image on top for the image header types. Empty fields are hidden.
 */
class ArticleHeaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val image by lazy { findViewById<ImageView>(R.id.article_header_image) }
    private val rubric by lazy { findViewById<TextView>(R.id.article_rubric_text_view) }
    /**
     * The order of these ids must match the order of the values in setModel, which pairs the two
     * lists by index.
     */
    private val texts by lazy {
        listOf(R.id.article_sur_title, R.id.article_title, R.id.article_subtitle, R.id.article_author, R.id.reading_time_text)
            .map { findViewById<TextView>(it) }
    }

    fun setModel(model: ArticleNativeHeaderModel) {
        // A non-null reading time is formatted into or_reading_time. A null value stays null and
        // hides its line.
        val readingTime = model.readingTime?.let { resources.getString(R.string.or_reading_time, it) }
        show(rubric, model.rubric)
        listOf(model.surTitle, model.title, model.subtitle, model.author, readingTime).forEachIndexed { i, text -> show(texts[i], text) }
        texts.forEach { it.setTextIsSelectable(model.isArticleTextSelectable) }
        // An image shows only when the model has one and its header type is not NO_IMAGE_HEADER.
        // Otherwise the image view is hidden and no load starts.
        val headerImage = model.image?.takeIf { model.type != ArticleNativeAdapter.ModelType.NO_IMAGE_HEADER }
        image.visibility = if (headerImage == null) View.GONE else View.VISIBLE
        headerImage?.let { Glide.with(image).load(it.url).into(image) }
    }

    fun applyDisplayMode(displayMode: DisplayMode) {
        val dark = displayMode.isDarkIn(context)
        val color = context.getColor(if (dark) R.color.or_article_text_dark else R.color.or_article_text_light)
        texts.forEach { it.setTextColor(color) }
        rubric.backgroundTintList = displayMode.resolveRubricBackground(context)
        rubric.setTextColor(displayMode.resolveRubricTint(context))
    }

    private fun show(view: TextView, text: String?) {
        // Text made only of spaces hides the view but is still set. Non-null text is parsed as
        // HTML in legacy mode, so tags render as styling rather than as literal text.
        view.visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
        view.text = text?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY) }
    }
}
