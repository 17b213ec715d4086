package com.evdarix.onereader.feature.search

import com.evdarix.onereader.feature.search.model.SearchResponse

/**
 * Full-text search inside the open release.
 */
interface SearchProvider {
    fun search(searchText: String, completion: (Result<SearchResponse>) -> Unit)
}
