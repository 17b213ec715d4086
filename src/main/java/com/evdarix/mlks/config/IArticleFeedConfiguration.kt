package com.evdarix.mlks.config

import com.evdarix.lib.mlkc.model.feed.KCFeedArticle
import com.evdarix.mlks.core.KSRootActivity

/**
 * How a feed article page is built, and what its sign-in / sign-up links do (null: the default
 * account screen).
 */
interface IArticleFeedConfiguration {
    fun getArticleHtml(activity: KSRootActivity, article: KCFeedArticle): String
    fun onSignInClickListener(activity: KSRootActivity): (() -> Unit)? = null
    fun onSignUpClickListener(activity: KSRootActivity): (() -> Unit)? = null
}
