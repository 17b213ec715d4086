/*
 * Turns a parsed WebFeed into articles, using Atom entries first and RSS channel items only when
 * there are no entries.
 */
package com.evdarix.rssfeed.mapper

import com.evdarix.lib.mlkc.model.feed.KCFeed
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle
import com.evdarix.rssfeed.operations.models.WebFeed

class WebFeedMapper(
    private val articleMapper: ArticleMapper,
) {

    /**
     * This is a member extension, so callers need a WebFeedMapper in scope to call it. A feed with
     * both entries and items yields only the entries.
     */
    fun WebFeed.toArticles(feed: KCFeed?, hasRightOnFeed: Boolean): List<KCFeedArticle> =
        if (!this.entries.isNullOrEmpty()) {
            this.entries!!.map { entry ->
                articleMapper.toArticle(entry, feed, type = ATOM, hasRightOnFeed)
            }
        } else if (!this.channel?.items.isNullOrEmpty()) {
            this.channel!!.items.map { entry ->
                articleMapper.toArticle(entry, feed, type = RSS, hasRightOnFeed)
            }
        } else {
            arrayListOf()
        }
}
