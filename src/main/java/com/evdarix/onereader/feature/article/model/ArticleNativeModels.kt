package com.evdarix.onereader.feature.article.model

import com.evdarix.onereader.data.article.ImageContent
import evdarix.onereader.ArticleNativeAdapter.ArticleItemView
import evdarix.onereader.ArticleNativeAdapter.ModelType

/** The header of a native article; [type] picks its layout (with or without its image). */
data class ArticleNativeHeaderModel(
    var type: ModelType,
    val isFaceCropEnabled: Boolean,
    override val isArticleTextSelectable: Boolean,
    val rubric: String?,
    val title: String?,
    val subtitle: String?,
    val surTitle: String?,
    val author: String?,
    val readingTime: Int?,
    val image: ImageContent?,
) : ArticleItemView()

data class ArticleNativeImageModel(
    val imageContent: ImageContent,
    val isFaceCropEnabled: Boolean,
    override val isArticleTextSelectable: Boolean,
) : ArticleItemView()

/** A text block (HTML), styled by its [type]. */
data class ArticleNativeTextModel(
    val content: String,
    override val isArticleTextSelectable: Boolean,
    val type: ModelType,
) : ArticleItemView()

data class ArticleNativeSectionModel(val items: List<ArticleItemView>) : ArticleItemView()

/** The blank space that ends an article. */
class ArticleNativeSpaceModel : ArticleItemView() {
    override fun equals(other: Any?): Boolean = other is ArticleNativeSpaceModel
    override fun hashCode(): Int = javaClass.hashCode()
}

/** The card of the article that follows in the list. */
data class NextArticleModel(
    val image: ImageContent?,
    val isFaceCropEnabled: Boolean,
    val readingTime: Int?,
    val title: String?,
    val isAdvertisement: Boolean,
) : ArticleItemView()
