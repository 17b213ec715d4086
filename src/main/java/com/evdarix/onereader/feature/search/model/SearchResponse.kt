package com.evdarix.onereader.feature.search.model

import android.net.Uri

data class SearchResponse(
    val items: List<SearchResponseItem>,
    val suggestions: List<String>,
)

data class SearchResponseItem(
    val article: SearchResponseItemArticle,
    val highlights: List<String>,
)

/**
 * An article found by a search, as the release's summary describes it.
 */
interface SearchResponseItemArticle {
    val mid: String
    val thumbnailPath: String?
    val uri: Uri
    val jsonUri: Uri
    val abbrev: String?
    val title: String?
    val rubric: String?
    val readingTime: Int?
    val firstPageNumber: Int
    val lastPageNumber: Int
}
