/*
 * Simple XML bindings for an Atom entry, its author and its links. With strict = false and every
 * field optional, unknown or missing elements leave the defaults instead of failing the read.
 * updated is kept as raw text and parsed later by ArticleMapper.
 */
package com.evdarix.rssfeed.operations.models.atom

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

/** An Atom entry; rights is present on a paywalled article. */
@Root(name = "entry", strict = false)
class Entry {
    @field:Element(name = "id", required = false)
    var id: String? = null

    @field:Element(name = "title", required = false)
    var title: String? = null

    @field:Element(name = "updated", required = false)
    var updated: String? = null

    @field:Element(name = "author", required = false)
    var author: Author? = null

    /**
     * Link elements sit directly under the entry; the default empty list means an entry without
     * links gives an empty list, not null.
     */
    @field:ElementList(inline = true, entry = "link", required = false)
    var links: MutableList<Link> = mutableListOf()

    /**
     * The Atom summary element fills description; data = true marks its text as CDATA.
     */
    @field:Element(name = "summary", required = false, data = true)
    var description: String? = null

    @field:Element(name = "content", required = false, data = true)
    var content: String? = null

    /**
     * ArticleMapper only checks whether this is null, not its text.
     */
    @field:Element(name = "rights", required = false)
    var rights: String? = null

    /** Whether the article is shown as a web page rather than from its content. */
    @field:Element(name = "webview", required = false)
    var webView: Boolean? = null
}

@Root(name = "author", strict = false)
class Author {
    @field:Element(name = "name", required = false)
    var name: String? = null
}

@Root(name = "link", strict = false)
class Link {
    /**
     * rel, type and href are read as attributes of the link tag, not as child elements.
     */
    @field:Attribute(name = "rel", required = false)
    var rel: String? = null

    @field:Attribute(name = "type", required = false)
    var type: String? = null

    @field:Attribute(name = "href", required = false)
    var href: String? = null
}
