/*
 * Downloads one feed source and stores its articles. execute looks up the stored feed, fetches the
 * URL with a shared OkHttp client, reads the XML with the Simple persister into a WebFeed, maps it
 * through WebFeedMapper and ArticleMapper, saves the result and reports success. Each step runs
 * only if the previous one succeeded, and any failure ends with a single triggerFailure call. The
 * feed lookup comes first, so an unknown feed id makes no network request.
 */
package com.evdarix.rssfeed.operations

import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.dependencies.stores.KCArticlesStore
import com.evdarix.lib.mlkc.dependencies.stores.KCFeedsStore
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.rssfeed.mapper.ArticleMapper
import com.evdarix.rssfeed.mapper.WebFeedMapper
import com.evdarix.rssfeed.operations.models.WebFeed
import com.evdarix.rssfeed.provider.FeedNetworkProvider
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Reads the RSS or Atom document of a configured feed source and stores its articles under the
 * feed. These sources are public, so their articles are given in full.
 */
class RSSFeedArticlesOperation(
    val feedMid: String,
    val url: String,
    ctx: KCContext
) : KCBaseOperation<RSSFeedArticlesOperation, RSSFeedArticlesOperation.Response>(ctx, Worker.RSS) {

    class Response(val articles: List<KCFeedArticle>)

    override fun execute() {
        try {
            val feed = KCFeedsStore().getFeedFromId(feedMid)
            if (feed == null) {
                triggerFailure(TAG, "no feed $feedMid")
                return
            }
            // use closes the response on every path, including the early return below.
            val xml = client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) {
                    triggerFailure(response.code, "HTTP ${response.code} for $url")
                    // This return leaves execute from inside the use lambda, and use still closes
                    // the response; the HTTP status is passed as the failure code.
                    return
                }
                // A missing body becomes an empty string, which is then handed to the persister.
                response.body?.string() ?: ""
            }
            // The false argument reads non-strictly, so elements the models do not declare are
            // skipped.
            val webFeed = FeedNetworkProvider.createPersister().read(WebFeed::class.java, xml, false)
            val articles = with(WebFeedMapper(ArticleMapper())) { webFeed.toArticles(feed, true) }
            // If saving throws, the catch reports failure and success is never triggered.
            KCArticlesStore().saveArticles(feed = feed, articles = articles)
            triggerSuccess(Response(articles))
        } catch (e: Exception) {
            Log.e(TAG, "execute: $url: $e", e)
            // Network, parse and mapping errors all end here, reported with their message or, if
            // that is null, the exception's text.
            triggerFailure(TAG, e.message ?: e.toString())
        }
    }

    override fun finish() {
    }

    companion object {
        private val TAG = RSSFeedArticlesOperation::class.java.simpleName
        /**
         * One client serves all operations, so they share its connection pool.
         */
        private val client = OkHttpClient()
    }
}
