/*
 * Resolves a feed article for an id by asking the article store first. On a miss, the feeds
 * manager maps the id to a feed article's mid, and that mid is looked up in the store again.
 */
package com.evdarix.dependencyinjection.manager

import com.evdarix.lib.mlkc.dependencies.managers.IArticlesManager
import com.evdarix.lib.mlkc.dependencies.managers.IFeedsManager
import com.evdarix.lib.mlkc.dependencies.stores.IArticlesStore
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle
import io.reactivex.Maybe
import io.reactivex.MaybeSource
import io.reactivex.internal.operators.maybe.MaybeJust

class KCArticlesManager(
    private val articleStore: IArticlesStore,
    private val feedsManager: IFeedsManager
) : IArticlesManager {

    /**
     * Deferred so the store lookups run on each subscription, not when the Maybe is built.
     */
    override fun getArticleFromId(id: String): Maybe<KCFeedArticle> = Maybe.defer {
        resolveArticle(id)
    }

    override fun getArticleFromTitle(title: String): KCFeedArticle? = articleStore.getArticleFromTitle(title)

    /**
     * If building the chain throws synchronously, the raw id is emitted as the mid instead.
     */
    override fun loadArticle(articleId: String): Maybe<String> = try {
        feedsManager.getFeedArticleFromId(articleId).concatMap { Maybe.just(it.mid) }
    } catch (e: Throwable) {
        MaybeJust(articleId)
    }

    private fun resolveArticle(id: String): MaybeSource<KCFeedArticle>? = articleStore.getArticleFromId(id)?.let {
        Maybe.just(it)
    } ?: loadArticle(id).flatMap {
        // Second chance, once the article is loaded
        articleStore.getArticleFromId(it)?.let {
            Maybe.just(it)
        } ?: Maybe.empty()
    }
}
