/*
 * Turns one native article into the flat list of blocks its adapter draws, and republishes that
 * list when the display mode or text size changes. setArticle builds the list: a header, an
 * optional image, the content models and a trailing space model. setDisplayMode and setTextSize
 * store their setting and call publish. publish stamps both settings on every top-level item and
 * sets the same list again so that observers redraw.
 */
package evdarix.onereader

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evdarix.onereader.data.DisplayMode
import com.evdarix.onereader.data.article.ArticleImageType
import com.evdarix.onereader.data.article.ArticleNative
import com.evdarix.onereader.data.article.ArticleNativeContent
import com.evdarix.onereader.data.article.ArticleNativeContentType
import com.evdarix.onereader.data.article.ImageContent
import com.evdarix.onereader.data.article.ParentIssueContent
import com.evdarix.onereader.data.article.SectionContent
import com.evdarix.onereader.data.article.TextContent
import com.evdarix.onereader.feature.article.model.ArticleNativeHeaderModel
import com.evdarix.onereader.feature.article.model.ArticleNativeImageModel
import com.evdarix.onereader.feature.article.model.ArticleNativeSectionModel
import com.evdarix.onereader.feature.article.model.ArticleNativeSpaceModel
import com.evdarix.onereader.feature.article.model.ArticleNativeTextModel
import com.evdarix.onereader.feature.article.model.ArticleParentIssueModel
import evdarix.onereader.ArticleNativeAdapter.ArticleItemView
import evdarix.onereader.ArticleNativeAdapter.ModelType

/**
 * The blocks of one native article for ArticleFragment: header, image, contents and an end space,
 * republished with the display mode and text size whenever they change.
 */
class ArticleViewModel2 : ViewModel() {

    private val items = MutableLiveData<List<ArticleItemView>>()
    val articles: LiveData<List<ArticleItemView>> = items

    /**
     * These are the defaults until they are set; a multiplier of 1.0 leaves the text size
     * unscaled.
     */
    private var displayMode = DisplayMode.AUTO
    private var textSize = 1.0

    fun setArticle(article: ArticleNative, isFaceCropEnabled: Boolean, isArticleTextSelectable: Boolean) {
        // Only the DEFAULT image becomes an image block after the header. Without one, the header
        // is followed directly by the contents.
        val image = article.images[ArticleImageType.DEFAULT]?.content
        val header = ArticleNativeHeaderModel(
            ModelType.NO_IMAGE_HEADER, isFaceCropEnabled, isArticleTextSelectable, article.rubric, article.title,
            article.subtitle, article.surTitle, article.author, article.readingTime, null
        )
        // Example: an article with a default image and three contents gives the header, the image,
        // three content models and the space model, six items in all. Null contents count as an
        // empty list.
        items.value = listOf(header) +
            listOfNotNull(image?.let { ArticleNativeImageModel(it, isFaceCropEnabled, isArticleTextSelectable) }) +
            contentModels(article.contents.orEmpty(), isFaceCropEnabled, isArticleTextSelectable) +
            ArticleNativeSpaceModel()
        publish()
    }

    fun setDisplayMode(displayMode: DisplayMode) {
        this.displayMode = displayMode
        publish()
    }

    fun setTextSize(textSize: Float) {
        this.textSize = textSize.toDouble()
        publish()
    }

    private fun publish() {
        // Before setArticle there is no list, so settings given earlier are only stored.
        // setArticle applies them when it publishes.
        val current = items.value ?: return
        current.forEach {
            it.displayMode = displayMode
            it.textSizeMultiplier = textSize
        }
        // Reassigning the same mutated list is what notifies observers. setValue must run on the
        // main thread.
        items.value = current
    }

    private fun contentModels(contents: List<ArticleNativeContent>, faceCrop: Boolean, selectable: Boolean): List<ArticleItemView> =
        contents.map {
            // Text whose type is not a key of TEXT_TYPES falls back to PARAGRAPH. Sections
            // recurse, so nested contents are mapped with the same flags.
            when (it) {
                is ImageContent -> ArticleNativeImageModel(it, faceCrop, selectable)
                is TextContent -> ArticleNativeTextModel(it.content, selectable, TEXT_TYPES[it.type] ?: ModelType.PARAGRAPH)
                is SectionContent -> ArticleNativeSectionModel(contentModels(it.items, faceCrop, selectable))
                is ParentIssueContent -> ArticleParentIssueModel(it.coverUrl, it.releaseDate, it.number, it.page, it.title)
            }
        }

    private companion object {
        val TEXT_TYPES = mapOf(
            ArticleNativeContentType.HEADING to ModelType.HEADING,
            ArticleNativeContentType.INTERTITLE to ModelType.INTER_TITLE,
            ArticleNativeContentType.QUESTION to ModelType.QUESTION,
            ArticleNativeContentType.ANSWER to ModelType.ANSWER,
            ArticleNativeContentType.DROP_CAP to ModelType.DROP_CAP,
            ArticleNativeContentType.NOTE to ModelType.NOTE,
            ArticleNativeContentType.QUOTE to ModelType.QUOTE,
            ArticleNativeContentType.QUOTE_AUTHOR to ModelType.QUOTE_AUTHOR,
            ArticleNativeContentType.SUB_THEME to ModelType.SUB_THEME,
        )
    }
}
