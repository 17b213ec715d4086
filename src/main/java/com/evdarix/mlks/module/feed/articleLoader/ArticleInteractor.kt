package com.evdarix.mlks.module.feed.articleLoader

import com.evdarix.lib.mlkc.dependencies.managers.IArticlesManager
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle
import com.evdarix.mlks.module.abstracts.BaseContract
import io.reactivex.Maybe

class ArticleInteractor(private val articlesManager: IArticlesManager) : BaseContract.Interactor {

    /**
     * The stored article, else the one fetched from its feed; empty when it exists nowhere.
     */
    fun loadArticle(articleMid: String): Maybe<KCFeedArticle> = articlesManager.getArticleFromId(articleMid)
}
