/*
 * Maps an Atom Entry to a KCFeedArticle by overriding the toArticle extension of the base mapper.
 * The access flags come from the entry's rights together with the caller's hasRightOnFeed. Links
 * are sorted by rel and type into content, image, video and audio URLs, and the first match in
 * each case wins.
 */
package com.evdarix.app.feed

import androidx.compose.runtime.internal.StabilityInferred
import com.google.gson.JsonObject
import com.evdarix.lib.mlkc.model.feed.KCFeed
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle
import com.evdarix.rssfeed.operations.models.atom.Entry
import java.text.DateFormat

@StabilityInferred(parameters = 0)
class ArticleMapper : com.evdarix.rssfeed.mapper.ArticleMapper() {
    override fun Entry.toArticle(
        feed: KCFeed?,
        dateFormat: DateFormat,
        hasRightOnFeed: Boolean
    ): KCFeedArticle =
        KCFeedArticle().apply {
            // With rights null the article is free and not a preview. With rights set and no right
            // on the feed, it is a preview. With rights set and a right on the feed, it is
            // neither.
            isFree = rights == null
            isPreview = rights != null && !hasRightOnFeed
            contentType = "text/html"
            abs = description
            content = this@toArticle.content
            // A missing updated value gives a null date; an unparseable one makes DateFormat.parse
            // throw ParseException.
            publicationDate = updated?.let { dateFormat.parse(it) }
            // The content URL is the first link that has neither rel nor type.
            rawContentUrl = this@toArticle.links.firstOrNull { it.rel == null && it.type == null }?.href
            title = this@toArticle.title
            // Enclosure links are picked by the media kind named in their type
            rawImageUrl = this@toArticle.links.firstOrNull {
                // For example, an enclosure with type "IMAGE/jpeg" matches here; an enclosure with
                // no type matches none of the three media fields.
                it.rel == "enclosure" && it.type?.contains("image", ignoreCase = true) == true
            }?.href
            videoUrl = this@toArticle.links.firstOrNull {
                it.rel == "enclosure" && it.type?.contains("video", ignoreCase = true) == true
            }?.href
            audioUrl = this@toArticle.links.firstOrNull {
                it.rel == "enclosure" && it.type?.contains("audio", ignoreCase = true) == true
            }?.href
            isDisabled = false
            author = this@toArticle.author?.name
            this.feed = feed
            // A null webView counts as false, and the result is stored as a JSON string such as
            // {"webview":true}.
            rawUserInfo = JsonObject().apply { addProperty("webview", webView == true) }.toString()
        }
}
