/*
 * Declares feed access: listing feeds (sorted and enabled-only by default) as a Single, looking up
 * a feed or article by id as a Maybe, refreshing, and recording a deeplink article id.
 */
package com.evdarix.lib.mlkc.dependencies.managers

import com.evdarix.lib.mlkc.model.feed.KCFeed
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle

import io.reactivex.Maybe
import io.reactivex.Single

interface IFeedsManager : IManager {

    // Public

    fun getAllFeeds(sorted: Boolean = true, enabledOnly: Boolean = true): Single<List<KCFeed>>

    fun getFeedFromId(id: String): Maybe<KCFeed>

    fun getFeedArticleFromId(id: String): Maybe<KCFeedArticle>

    fun refreshFeeds()

    fun updateDeeplinkArticleMid(articleMid: String?)
}
