/*
 * Runs a text search against the API v4 service for one issue and turns the hits into articles
 * from the local reader data source. search posts the query through a lazily built DefaultApiV4
 * client. The reply comes back to onSearchResult in the companion, which looks up each hit's mid
 * in the data source and orders the suggestions. The caller receives both outcomes only through
 * the completion callback, as a Result. The same logger goes to the client and to the error path.
 */
package com.evdarix.reader.search

import android.content.Context
import android.content.pm.PackageManager
import com.evdarix.onereader.feature.search.SearchProvider
import com.evdarix.onereader.feature.search.model.SearchResponse
import com.evdarix.onereader.feature.search.model.SearchResponseItem
import com.evdarix.networking.v4.api.client.APIV4RestClient
import com.evdarix.reader.XmlPdfReaderDataSource
import com.evdarix.reader.network.ApiV4
import com.evdarix.reader.network.DefaultApiV4
import com.evdarix.reader.network.HttpRequestLogger
import com.evdarix.reader.search.model.ApiV4SearchResponse

/**
 * context, pointOfSaleMid, basicAuth and businessMid are not stored as properties; only the lazy
 * api initializer reads them, so they stay held until the first search builds the client.
 */
class EvdaRixSearchProvider(
    context: Context,
    pointOfSaleMid: String,
    basicAuth: String,
    businessMid: String?,
    private val issueMid: String,
    private val dataSource: XmlPdfReaderDataSource
) : SearchProvider {

    companion object {

        private fun createApi(
            context: Context,
            logger: HttpRequestLogger,
            pointOfSaleMid: String,
            basicAuth: String,
            businessMid: String?
        ): DefaultApiV4 {
            val metaData = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
                .metaData

            // A meta-data entry with this key in the app manifest overrides the app's API v4 base
            // URL (IApiConfiguration.getV4BaseUrl, set on APIV4RestClient when the app starts).
            val apiBaseUrl = metaData?.getString("com.evdarix.api.v4.baseUrl") ?: APIV4RestClient.baseUrl

            return DefaultApiV4(
                logger,
                pointOfSaleMid,
                basicAuth,
                businessMid,
                apiBaseUrl
            )
        }

        /**
         * Items whose mid has no article in dataSource are dropped, so the response can hold fewer
         * items than the server returned. Kept articles take the server's title in place of the
         * local one. Suggestions are sorted by score, then freq, before only their text is kept.
         */
        private fun onSearchResult(
            completion: (Result<SearchResponse>) -> Unit,
            provider: EvdaRixSearchProvider,
            result: Result<ApiV4SearchResponse>
        ) {
            when {
                result.isSuccess -> {
                    val response = result.getOrThrow()
                    try {
                        completion(
                            Result.success(
                                SearchResponse(
                                    response.result.value.results
                                        .mapNotNull { item ->
                                            provider.dataSource.getEvdarixArticle(item.mid)?.copy(
                                                title = item.title
                                            )
                                                ?.let {
                                                    SearchResponseItem(
                                                        it,
                                                        item.highlights
                                                    )
                                                }
                                        },
                                    response.result.value.suggestion.sort()
                                        .map { it.text }
                                )
                            )
                        )
                    } catch (exception: Throwable) {
                        // A throw while building the response, including one from the data source
                        // lookup, is logged and passed to the caller as a failure instead of
                        // escaping the API callback.
                        provider.logger.logError(exception)
                        completion(Result.failure(exception))
                    }
                }
                else -> {
                    // The result is not a success here, so exceptionOrNull holds the failure and
                    // the non-null assertion cannot fail.
                    val exception = result.exceptionOrNull()!!
                    completion(Result.failure(exception))
                }
            }
        }
    }

    private val logger = HttpRequestLogger()

    /**
     * Built on first use, so the manifest meta-data is read on the first search, not at
     * construction.
     */
    private val api: ApiV4 by lazy {
        createApi(
            context,
            logger,
            pointOfSaleMid,
            basicAuth,
            businessMid
        )
    }

    override fun search(
        searchText: String,
        completion: (Result<SearchResponse>) -> Unit
    ) {
        api.post(
            ApiV4SearchResponse::class,
            "search",
            "light_search",
            mapOf(
                "search_text" to searchText,
                "date" to "2020-01-01",
                "phrase" to true,
                "fields" to listOf("title", "abstract"),
                "issue_mid" to issueMid
            )
        ) { onSearchResult(completion, this, it) }
    }
}
