package com.evdarix.onereader.data.article

import java.io.Serializable

/**
 * An article read natively: its header fields and its contents (texts, images, sections), as the
 * release's article JSON gives them. Null contents mean they are not loaded yet.
 */
data class ArticleNative(
    override val id: String,
    override val title: String?,
    override val subtitle: String?,
    override val rubric: String?,
    override val readingTime: Int?,
    override val firstPage: Int,
    override val lastPage: Int,
    override val isAdvertisement: Boolean,
    override val preview: String?,
    override val images: Map<ArticleImageType, ArticleImage>,
    val contents: List<ArticleNativeContent>?,
    val surTitle: String? = null,
    val author: String? = null,
    val wordCount: Int? = null,
    val forceLayout: IArticle.Layout? = null,
    override val isBigImage: Boolean = false,
    override val issue: ArticleIssue? = null,
    override val hasAudio: Boolean? = null,
    override var isBookmarked: Boolean = false,
) : IArticle

/** One block of a native article. */
sealed class ArticleNativeContent : Serializable

/** An image: a file path or URL with its size in pixels. */
data class ImageContent(
    val url: String,
    val width: Int,
    val height: Int,
    val caption: String? = null,
    val credit: String? = null,
) : ArticleNativeContent()

data class TextContent(val type: ArticleNativeContentType, val content: String) : ArticleNativeContent()

/** A group of blocks shown together (a box, an aside). */
data class SectionContent(val items: List<ArticleNativeContent>, val title: String? = null) : ArticleNativeContent()

/** The issue the article was first published in. */
data class ParentIssueContent(
    val coverUrl: String?,
    val releaseDate: String?,
    val number: String?,
    val page: Int?,
    val title: String?,
) : ArticleNativeContent()

enum class ArticleNativeContentType {
    HEADING,
    INTERTITLE,
    PARAGRAPH,
    QUESTION,
    ANSWER,
    DROP_CAP,
    SECTION,
    NOTE,
    QUOTE,
    QUOTE_AUTHOR,
    SUB_THEME
}
