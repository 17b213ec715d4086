package com.evdarix.rssfeed.provider

import com.evdarix.rssfeed.operations.models.Categories
import com.evdarix.rssfeed.operations.models.HasAccessOnFeed
import com.evdarix.rssfeed.operations.models.WebFeed

/**
 * The feeds from the network; the member's token is used when authenticated, the device's otherwise.
 */
interface IFeedNetworkProvider {
    suspend fun getFeedArticle(articleId: String, isAuthenticated: Boolean): WebFeed

    suspend fun getFeedCategory(): Categories

    suspend fun getFeedDetail(feedId: String, page: Int, isAuthenticated: Boolean): WebFeed

    suspend fun getHasAccessOnFeed(isLogged: Boolean): HasAccessOnFeed
}
