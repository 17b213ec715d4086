/*
 * Simple XML bindings for an RSS channel and its items. strict = false and optional fields let
 * unknown or missing elements pass without error.
 */
package com.evdarix.rssfeed.operations.models.rss

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

/** The channel of an RSS 2.0 document. */
@Root(name = "channel", strict = false)
class Channel {
    /**
     * Items sit directly under channel; without any, the list stays empty rather than null.
     */
    @field:ElementList(inline = true, entry = "item", required = false)
    var items: MutableList<Item> = mutableListOf()
}

@Root(name = "item", strict = false)
class Item {
    @field:Element(name = "guid", required = false)
    var guid: String? = null

    @field:Element(name = "title", required = false)
    var title: String? = null

    @field:Element(name = "link", required = false)
    var link: String? = null

    @field:Element(name = "description", required = false, data = true)
    var description: String? = null

    /**
     * This is kept as raw text and parsed by ArticleMapper with an RFC 822 pattern.
     */
    @field:Element(name = "pubDate", required = false)
    var pubDate: String? = null

    @field:Element(name = "author", required = false)
    var author: String? = null
}
