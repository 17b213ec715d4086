package com.evdarix.reader.data.model

import java.util.UUID

/**
 * summary/summary.json of a product, as Gson reads it.
 */
class Summary(
    val title: String?,
    val date: String?,
    val number: String?,
    val rubrics: List<String>?,
    val articles: Map<UUID, Article>,
    val pages: List<SummaryPage>,
)

/**
 * The articles listed on one page, by their key in [Summary.articles].
 */
class SummaryPage(
    val page: Int,
    val articles: List<UUID>,
)

class Article(
    val thumbnail: String?,
    val summaryLayout: String?,
    val href: String?,
    val hrefJson: String?,
    val abbrev: String?,
    val title: String?,
    val subtitle: String?,
    val rubrics: List<String>?,
    val readingTime: Int?,
    val page: Int?,
    val isAdvertisement: Boolean?,
)
