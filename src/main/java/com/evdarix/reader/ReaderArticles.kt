package com.evdarix.reader

import com.evdarix.onereader.data.article.ArticleImage
import com.evdarix.onereader.data.article.ArticleImageType
import com.evdarix.onereader.data.article.ArticleWeb
import com.evdarix.onereader.data.article.IArticle
import com.evdarix.onereader.data.session.ReaderSettings
import com.evdarix.reader.summary.Article

/**
 * A summary article as the reader opens it: its HTML page, with its thumbnail when the settings
 * show summary images.
 */
fun Article.toReaderArticle(settings: ReaderSettings): IArticle = ArticleWeb(
    id = mid,
    title = title,
    subtitle = subtitle,
    rubric = rubric,
    readingTime = readingTime,
    firstPage = firstPageNumber,
    lastPage = lastPageNumber,
    isAdvertisement = isAdvertisement,
    preview = abbrev,
    images = thumbnailPath
        ?.takeIf { settings.summaryImagesEnabled || isAdvertisement }
        ?.let { mapOf(ArticleImageType.DEFAULT to ArticleImage(it, null)) }
        .orEmpty(),
    url = uri.toString(),
)

fun List<Article>?.toReaderArticles(settings: ReaderSettings): List<IArticle> =
    orEmpty().map { it.toReaderArticle(settings) }
