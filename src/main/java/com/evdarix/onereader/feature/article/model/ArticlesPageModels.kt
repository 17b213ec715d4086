package com.evdarix.onereader.feature.article.model

import com.evdarix.onereader.data.DisplayMode
import com.evdarix.onereader.data.article.IArticle
import evdarix.onereader.ArticleNativeAdapter.ArticleItemView
import evdarix.onereader.DisplayModel

/** A native article page: its blocks, shown with the page's display settings. */
data class ArticlesPageNativeModel(
    val items: List<ArticleItemView>,
    override var displayMode: DisplayMode = DisplayMode.AUTO,
    override var textSizeMultiplier: Double? = null,
    override var lineSpacingMultiplier: Double? = null,
) : DisplayModel {
    override var onToggleNavListener: ((Boolean?) -> Unit)? = null
}

/** A web article page: its HTML file or URL. */
data class ArticlesPageWebModel(
    val url: String,
    override var displayMode: DisplayMode = DisplayMode.AUTO,
    override var textSizeMultiplier: Double? = null,
    override var lineSpacingMultiplier: Double? = null,
) : DisplayModel {
    override var onToggleNavListener: ((Boolean?) -> Unit)? = null
}

/** A page whose article contents are not loaded yet. */
data class ArticlesPageLoadingModel(
    override var displayMode: DisplayMode = DisplayMode.AUTO,
    override var textSizeMultiplier: Double? = null,
    override var lineSpacingMultiplier: Double? = null,
) : DisplayModel {
    override var onToggleNavListener: ((Boolean?) -> Unit)? = null
}

/** An advert between the articles: its image file and size; [isNavVisible] tells whether the bars show. */
data class ArticlesPageAdvertisementModel(
    val image: String,
    val width: Int,
    val height: Int,
    override var displayMode: DisplayMode = DisplayMode.AUTO,
    override var textSizeMultiplier: Double? = null,
    override var lineSpacingMultiplier: Double? = null,
) : DisplayModel {
    override var onToggleNavListener: ((Boolean?) -> Unit)? = null
    var isNavVisible: (() -> Boolean)? = null
}

/** The texts of an article, in the order text to speech reads them. */
data class TextToPlayModel(val article: IArticle, val texts: List<String>)
