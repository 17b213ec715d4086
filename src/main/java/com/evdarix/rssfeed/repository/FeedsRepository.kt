/*
 * Pulls feed categories and per-feed article pages from the network provider, maps them with
 * WebFeedMapper and stores them in the feed and article stores. refreshFeeds runs the suspend sync
 * on a new thread under runBlocking and restarts it at most once after a failure. Access rights
 * come from whether Realm holds an authenticated main member; if the access call fails, access is
 * treated as false. getFeedArticleFromId fetches and saves one article, and its Maybe completes
 * empty on any error.
 */
package com.evdarix.rssfeed.repository

import android.content.Context

import com.evdarix.dependencyinjection.manager.KCFeedsManager
import com.evdarix.lib.mlkc.dependencies.stores.IArticlesStore
import com.evdarix.lib.mlkc.dependencies.stores.IFeedsStore
import com.evdarix.lib.mlkc.model.KCMember
import com.evdarix.lib.mlkc.model.feed.KCFeed
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.rssfeed.mapper.ArticleMapper
import com.evdarix.rssfeed.mapper.WebFeedMapper
import com.evdarix.rssfeed.mapper.toKcFeed
import com.evdarix.rssfeed.provider.IFeedNetworkProvider

import io.reactivex.Maybe

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.rx2.rxMaybe

class FeedsRepository(
    val context: Context,
    feedsStore: IFeedsStore,
    private val articleStore: IArticlesStore,
    private val networkProvider: IFeedNetworkProvider,
    private val webFeedMapper: WebFeedMapper
) : KCFeedsManager(feedsStore, null) {

    /**
     * Keeps a private reference to the same store that is also passed to the superclass.
     */
    private val feedsStore = feedsStore

    /**
     * Counts restarts since the last successful sync; only a success resets it, so after two
     * failures in a row later refreshes get no restart until a sync succeeds.
     */
    private var retryCount = 0
    private val maxRetries = 1
    /**
     * Holds the latest worker so that a new refresh can interrupt the previous one.
     */
    private var refreshThread: Thread? = null

    companion object {
        val TAG: String = FeedsRepository::class.java.simpleName

        // Runs the sync; on failure, restarts the refresh until the retry budget is spent
        private fun refreshWithRetry(repository: FeedsRepository) {
            try {
                runBlocking {
                    repository.syncFeedsAndArticles()
                    repository.retryCount = 0
                }
            } catch (e: Throwable) {
                if (repository.retryCount < repository.maxRetries) {
                    repository.retryCount++
                    Log.e(TAG, "refreshFeeds: : retry with refresh connection cause :: ${e.cause}")
                    // Runs on the failing worker itself: refreshFeeds interrupts this thread and
                    // starts a new one, and this thread then ends.
                    repository.refreshFeeds()
                }
            }
        }
    }

    constructor(
        context: Context,
        feedsStore: IFeedsStore,
        articleStore: IArticlesStore,
        networkProvider: IFeedNetworkProvider
    ) : this(
        context = context,
        feedsStore = feedsStore,
        articleStore = articleStore,
        networkProvider = networkProvider,
        webFeedMapper = WebFeedMapper(ArticleMapper())
    )

    override fun getFeedArticleFromId(id: String): Maybe<KCFeedArticle> {
        // Unconfined runs the block on the subscribing thread until its first suspension.
        return rxMaybe(Dispatchers.Unconfined) {
            try {
                val member: KCMember? = Utils.getRealmInstance().where(KCMember::class.java)
                    .equalTo(KCMember::isMainMember.name, true)
                    .equalTo(KCMember::isAuthenticated.name, true)
                    .findFirst()
                // If the access check fails, the article is still fetched and mapped with no
                // rights.
                val hasAccess = try {
                    networkProvider.getHasAccessOnFeed(member != null).access
                } catch (e: Throwable) {
                    false
                }
                val webFeed = networkProvider.getFeedArticle(
                    articleId = id,
                    isAuthenticated = member != null
                )
                // first() throws when the mapper returns no articles; the catch below turns that
                // into an empty Maybe.
                val article = with(webFeedMapper) { webFeed.toArticles(
                    feed = null,
                    hasRightOnFeed = hasAccess
                ) }.first()
                // The value returned by saveArticle becomes the Maybe's item; a null result
                // completes it empty.
                articleStore.saveArticle(feed = null, article = article)
            } catch (t: Throwable) {
                Log.e(TAG, "Article not found $id", t)
                // Any error, from network, mapping or storage, ends as an empty Maybe instead of
                // an error signal.
                null
            }
        }
    }

    suspend fun syncFeedsAndArticles() {
        // Categories are saved first, so the sorted read below includes the feeds just fetched.
        val feeds = networkProvider.getFeedCategory().toKcFeed()
        feedsStore.saveFeeds(feeds)
        val member: KCMember? = Utils.getRealmInstance().where(KCMember::class.java)
            .equalTo(KCMember::isMainMember.name, true)
            .equalTo(KCMember::isAuthenticated.name, true)
            .findFirst()
        val hasAccess = try {
            networkProvider.getHasAccessOnFeed(member != null).access
        } catch (e: Throwable) {
            false
        }
        // Feeds are synced one after another, page 1 only; feeds with no rawContentUrl are
        // skipped, and a failing feed is logged without stopping the rest.
        feedsStore.getAllFeeds(sorted = true).forEach { feed ->
            try {
                fetchAndSaveArticles(
                    feed = feed,
                    feedId = feed.rawContentUrl ?: return@forEach,
                    page = 1,
                    hasRightOnFeed = hasAccess,
                    isLoggedIn = member != null
                )
            } catch (e: Throwable) {
                Log.e(TAG, "throwable :: $e", e)
            }
        }
    }

    suspend fun fetchAndSaveArticles(
        feed: KCFeed,
        feedId: String,
        page: Int,
        hasRightOnFeed: Boolean,
        isLoggedIn: Boolean
    ) {
        val webFeed = networkProvider.getFeedDetail(
            feedId = feedId,
            page = page,
            isAuthenticated = isLoggedIn
        )
        val articles = with(webFeedMapper) { webFeed.toArticles(
            feed = feed,
            hasRightOnFeed = hasRightOnFeed
        ) }
        articleStore.saveArticles(feed = feed, articles = articles)
    }

    /**
     * interrupt only signals the old thread; the new worker starts at once, whether or not the old
     * one has stopped.
     */
    override fun refreshFeeds() {
        refreshThread?.interrupt()
        refreshThread = Thread { refreshWithRetry(repository = this) }
        refreshThread?.start()
    }
}
