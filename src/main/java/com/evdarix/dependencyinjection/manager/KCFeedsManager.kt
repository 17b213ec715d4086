/*
 * Wraps a feeds store in Rx types. Lists come back as a Single, and single-item lookups are
 * deferred Maybe values that complete empty when the store returns null.
 */
package com.evdarix.dependencyinjection.manager

import com.evdarix.lib.mlkc.dependencies.managers.IFeedsManager
import com.evdarix.lib.mlkc.dependencies.stores.IFeedsStore
import com.evdarix.lib.mlkc.model.feed.KCFeed
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle
import io.reactivex.Maybe
import io.reactivex.Single

open class KCFeedsManager(
    private val feedsStore: IFeedsStore, private val rssToExecute: Runnable?,
) : IFeedsManager {

    var deeplinkArticleId: String? = null

    /**
     * Single.just runs the store query as soon as the method is called, not on subscription.
     */
    override fun getAllFeeds(sorted: Boolean, enabledOnly: Boolean): Single<List<KCFeed>> =
        Single.just(feedsStore.getAllFeeds(sorted, enabledOnly))

    /**
     * Deferral keeps the store lookup lazy, so every subscription queries again.
     */
    override fun getFeedArticleFromId(id: String): Maybe<KCFeedArticle> = Maybe.defer {
        feedsStore.getFeedArticleFromId(id)?.let {
            Maybe.just(it)
        } ?: Maybe.empty()
    }

    override fun getFeedFromId(id: String): Maybe<KCFeed> = Maybe.defer {
        feedsStore.getFeedFromId(id)?.let {
            Maybe.just(it)
        } ?: Maybe.empty()
    }

    override fun refreshFeeds() {
        // Does nothing when no runnable was supplied.
        rssToExecute?.run()
    }

    override fun updateDeeplinkArticleMid(articleMid: String?) {
        this.deeplinkArticleId = articleMid
    }
}
