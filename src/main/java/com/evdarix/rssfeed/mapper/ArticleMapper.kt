/*
 * Maps parsed feed entries to KCFeedArticle objects. toArticle picks the Atom or RSS path by the
 * type string, each with its own date pattern. It fills a new article through an overridable
 * extension, then sets the mid from the entry's id or the item's guid. Only the Atom path derives
 * access flags, from rights and the caller's hasRightOnFeed.
 */
package com.evdarix.rssfeed.mapper

import com.evdarix.lib.mlkc.model.feed.KCFeed
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle
import com.evdarix.rssfeed.operations.models.atom.Entry
import com.evdarix.rssfeed.operations.models.rss.Item
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

/** The kinds of feed documents WebFeedMapper hands to ArticleMapper. */
const val ATOM = "atom"
const val RSS = "rss"

/**
 * Turns feed entries into articles. An app may override the Atom mapping.
 */
open class ArticleMapper {

    /** Atom dates are RFC 3339, RSS dates RFC 822. The article's mid is the entry's id. */
    fun toArticle(entry: Any, feed: KCFeed?, type: String, hasRightOnFeed: Boolean): KCFeedArticle =
        when (type) {
            // Any type other than ATOM takes the RSS branch, and a mismatched entry fails its cast
            // with ClassCastException.
            ATOM -> (entry as Entry).run {
                // The mid is set after the extension returns, so a present id replaces whatever
                // mid an override set. A new SimpleDateFormat is made per call, so no formatter is
                // shared between threads.
                toArticle(feed, SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US), hasRightOnFeed).also { a -> id?.let { a.mid = it } }
            }
            else -> (entry as Item).run {
                toArticle(feed, SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)).also { a -> guid?.let { a.mid = it } }
            }
        }

    open fun Entry.toArticle(feed: KCFeed?, dateFormat: DateFormat, hasRightOnFeed: Boolean): KCFeedArticle =
        KCFeedArticle().apply {
            // With rights present and hasRightOnFeed false, the article is neither free nor full
            // (isFree false, isPreview true); with hasRightOnFeed true, both flags are false.
            isFree = rights == null
            isPreview = rights != null && !hasRightOnFeed
            title = this@toArticle.title
            abs = description
            content = this@toArticle.content
            // A missing updated gives a null date; text that does not match the pattern makes
            // parse throw ParseException out of toArticle.
            publicationDate = updated?.let { dateFormat.parse(it) }
            // The first link is used whatever its rel, and an entry without links gets a null URL.
            rawContentUrl = links.firstOrNull()?.href
            author = this@toArticle.author?.name
            this.feed = feed
        }

    open fun Item.toArticle(feed: KCFeed?, dateFormat: DateFormat): KCFeedArticle =
        KCFeedArticle().apply {
            // RSS items are always free, and isPreview is left at the article's default.
            isFree = true
            title = this@toArticle.title
            abs = description
            // RSS offers no separate content field here, so description serves as both abstract
            // and content.
            content = description
            publicationDate = pubDate?.let { dateFormat.parse(it) }
            rawContentUrl = link
            author = this@toArticle.author
            this.feed = feed
        }
}
