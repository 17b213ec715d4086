package com.evdarix.lib.mlkc.dependencies.managers

import com.evdarix.lib.mlkc.model.feed.KCFeedArticle
import io.reactivex.Maybe

/**
 * Feed articles by id or title; loadArticle gives the mid of the article once it is available.
 */
interface IArticlesManager : IManager {
    fun getArticleFromId(id: String): Maybe<KCFeedArticle>

    fun getArticleFromTitle(title: String): KCFeedArticle?

    fun loadArticle(articleId: String): Maybe<String>
}
