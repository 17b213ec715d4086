/*
 * Fetches feed data through FeedsService, using a member token when the user is logged in and a
 * device token otherwise. Article and feed-detail responses come back as strings and are parsed
 * into WebFeed by one shared Simple XML Persister; categories and access info are returned as the
 * service gives them.
 */
package com.evdarix.rssfeed.provider

import com.evdarix.networking.v5.model.dto.TokenType
import com.evdarix.rssfeed.operations.models.Categories
import com.evdarix.rssfeed.operations.models.HasAccessOnFeed
import com.evdarix.rssfeed.operations.models.WebFeed
import com.evdarix.rssfeed.service.FeedsService
import org.simpleframework.xml.core.Persister

class FeedNetworkProvider(val feedService: FeedsService) : IFeedNetworkProvider {

    /**
     * The Persister is built on the first parse, not when the provider is constructed.
     */
    private val persisterLazy = lazy { createPersister() }

    private val persister by persisterLazy

    override suspend fun getFeedArticle(feedArticleId: String, isLogged: Boolean): WebFeed =
        feedService.getArticle(
            feedArticleId,
            if (isLogged)
                TokenType.MEMBER
            else
                TokenType.DEVICE
        ).readWithSimpleXml()

    /**
     * Always uses the device token, whatever the login state.
     */
    override suspend fun getFeedCategory(): Categories =
        feedService.getFeeds(TokenType.DEVICE)

    /**
     * The page number is sent as text, so 2 becomes "2".
     */
    override suspend fun getFeedDetail(feedId: String, page: Int, isLogged: Boolean): WebFeed =
        feedService.getFeed(
            feedId,
            page.toString(),
            if (isLogged)
                TokenType.MEMBER
            else
                TokenType.DEVICE
        ).readWithSimpleXml()

    /**
     * Persister.read throws if the XML cannot be mapped onto WebFeed.
     */
    private fun String.readWithSimpleXml(): WebFeed =
        persister.read(WebFeed::class.java, this)

    override suspend fun getHasAccessOnFeed(isLogged: Boolean): HasAccessOnFeed =
        feedService.getMyFeed(
            if (isLogged)
                TokenType.MEMBER
            else
                TokenType.DEVICE
        )

    companion object {

        fun createPersister() = Persister()
    }
}
