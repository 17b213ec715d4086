/*
 * Declares how feed articles are looked up by id or title, with null when none matches. Articles
 * are saved one by one or in batches, optionally tied to their feed.
 */
package com.evdarix.lib.mlkc.dependencies.stores

import com.evdarix.lib.mlkc.model.feed.KCFeed
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle

/**
 * Persistence of feed articles.
 */
interface IArticlesStore {

    fun getArticleFromId(id: String): KCFeedArticle?

    fun getArticleFromTitle(title: String): KCFeedArticle?

    fun saveArticle(feed: KCFeed?, article: KCFeedArticle): KCFeedArticle

    fun saveArticles(feed: KCFeed?, articles: List<KCFeedArticle>)
}
