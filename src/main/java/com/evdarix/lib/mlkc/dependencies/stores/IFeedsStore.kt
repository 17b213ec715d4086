/*
 * Contract for feed persistence: look up a feed or feed article by id, save a feed list, and list
 * feeds, by default sorted and enabled only.
 */
package com.evdarix.lib.mlkc.dependencies.stores

import com.evdarix.lib.mlkc.model.feed.KCFeed
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle

/**
 * Persistence of feeds logic.
 */
interface IFeedsStore {

    fun getFeedFromId(id: String): KCFeed?

    fun getFeedArticleFromId(id: String): KCFeedArticle?

    fun saveFeeds(feeds: List<KCFeed>)

    fun getAllFeeds(sorted: Boolean = true, enabledOnly: Boolean = true): List<KCFeed>
}
