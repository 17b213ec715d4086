package com.evdarix.app.model.configuration

import android.text.TextUtils
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle
import com.evdarix.mlks.config.IArticleFeedConfiguration
import com.evdarix.mlks.core.KSRootActivity

/**
 * An article page: its image, title, the configuration's date line, then its content (or its
 * abstract when the content is empty).
 */
class ArticleFeedConfiguration : IArticleFeedConfiguration {

    override fun getArticleHtml(activity: KSRootActivity, article: KCFeedArticle): String {
        val configuration = activity.appConfiguration
        val image = article.rawImageUrl?.let { "<img src=\"$it\" style=\"width:100%\"/>" } ?: ""
        val body = article.content?.takeIf { it.isNotEmpty() } ?: article.abs ?: ""
        return "<html><head><meta name=\"viewport\" content=\"width=device-width\"/></head><body>" +
            image +
            "<h1>" + TextUtils.htmlEncode(article.title ?: "") + "</h1>" +
            "<p>" + TextUtils.htmlEncode(configuration.rssItemDateText(activity, article)) + "</p>" +
            body +
            "</body></html>"
    }
}
