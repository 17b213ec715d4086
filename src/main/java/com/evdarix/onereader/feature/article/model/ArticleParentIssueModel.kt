package com.evdarix.onereader.feature.article.model

import evdarix.onereader.ArticleNativeAdapter.ArticleItemView

/**
 * The issue an article was first published in, shown at the end of the article.
 */
data class ArticleParentIssueModel(
    val coverUrl: String?,
    val releaseDate: String?,
    val number: String?,
    val page: Int?,
    val title: String?,
) : ArticleItemView()
