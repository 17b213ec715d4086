package com.evdarix.onereader.data.article

import java.io.Serializable

/**
 * An article of the release, as the reader lists and opens it.
 */
interface IArticle : Serializable {
    val id: String
    val title: String?
    val subtitle: String?
    val rubric: String?
    val readingTime: Int?
    val firstPage: Int
    val lastPage: Int
    val isAdvertisement: Boolean
    val isBigImage: Boolean
    val preview: String?
    val images: Map<ArticleImageType, ArticleImage>
    val issue: ArticleIssue?
    val hasAudio: Boolean?
    var isBookmarked: Boolean

    /**
     * Header layout of a native article; a layout from the reader settings overrides the article's.
     */
    enum class Layout {
        DEFAULT,
        FULL_HEIGHT,
        HALF_HEIGHT,
        HALF_WIDTH
    }
}

/**
 * An article read as a web page (its HTML file).
 */
data class ArticleWeb(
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
    val url: String,
    val textToPlayFileUrl: String? = null,
    override val isBigImage: Boolean = false,
    override val issue: ArticleIssue? = null,
    override val hasAudio: Boolean? = textToPlayFileUrl != null,
    override var isBookmarked: Boolean = false,
) : IArticle

/**
 * An image of an article: a file of the release, or else a server URL; [content] gives its size
 * and caption when the article's contents hold it.
 */
data class ArticleImage(
    val localPath: String?,
    val serverPath: String?,
    val content: ImageContent? = null,
) : Serializable

/**
 * The image sizes the reader asks for, in dp until [applyDensity] turns them into pixels.
 */
enum class ArticleImageType(private val widthDp: Int, private val heightDp: Int) {
    DEFAULT(360, 240),
    SUMMARY_BIG(360, 200),
    SUMMARY_SMALL(96, 96),
    MINI_SUMMARY(64, 64);

    var width: Int = widthDp
        private set
    var height: Int = heightDp
        private set

    fun applyDensity(density: Float) {
        width = (widthDp * density).toInt()
        height = (heightDp * density).toInt()
    }
}

/**
 * The issue an article comes from, shown in the article reader's toolbar.
 */
data class ArticleIssue(
    val title: String?,
    val subtitle: String?,
    val logoUrl: String?,
) : Serializable

enum class TextToPlayState {
    STARTED,
    STOPPED,
    COMPLETED
}
