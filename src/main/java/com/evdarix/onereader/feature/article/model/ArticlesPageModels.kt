package com.evdarix.onereader.feature.article.model

import com.evdarix.onereader.data.article.IArticle
import evdarix.onereader.ArticleNativeAdapter.ArticleItemView
import evdarix.onereader.DisplayModel

/** A native article page: its blocks, shown with the page's display settings. */
class ArticlesPageNativeModel(val items: List<ArticleItemView>) : DisplayModel() {
    override val content: List<Any?> get() = items
}

/** A web article page: its HTML file or URL. */
class ArticlesPageWebModel(val url: String) : DisplayModel() {
    override val content: List<Any?> get() = listOf(url)
}

/** A page whose article contents are not loaded yet. */
class ArticlesPageLoadingModel : DisplayModel() {
    override val content: List<Any?> get() = emptyList()
}

/** An advert between the articles: its image file and size; [isNavVisible] tells whether the bars show. */
class ArticlesPageAdvertisementModel(val image: String, val width: Int, val height: Int) : DisplayModel() {
    var isNavVisible: (() -> Boolean)? = null
    override val content: List<Any?> get() = listOf(image, width, height)
}

/** The texts of an article, in the order text to speech reads them. */
data class TextToPlayModel(val article: IArticle, val texts: List<String>)
