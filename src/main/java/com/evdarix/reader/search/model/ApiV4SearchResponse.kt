package com.evdarix.reader.search.model

/**
 * The JSON-RPC answer of `search.light_search`: the hits (article mid, title, highlighted
 * extracts) and the spelling suggestions.
 */
data class ApiV4SearchResponse(val result: ApiV4SearchResponseResult)

data class ApiV4SearchResponseResult(val value: ApiV4SearchResponseResultValue)

data class ApiV4SearchResponseResultValue(
    val results: List<ApiV4SearchResponseResultValueItem>,
    val suggestion: List<ApiV4SearchResponseResultValueSuggestion>,
)

data class ApiV4SearchResponseResultValueItem(
    val mid: String,
    val title: String?,
    val highlights: List<String>,
)

data class ApiV4SearchResponseResultValueSuggestion(
    val text: String,
    val score: Float?,
    val freq: Int?,
)
