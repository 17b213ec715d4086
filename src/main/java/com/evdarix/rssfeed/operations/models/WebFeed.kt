package com.evdarix.rssfeed.operations.models

import com.evdarix.rssfeed.operations.models.atom.Entry
import com.evdarix.rssfeed.operations.models.rss.Channel
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * A feed document, read with Simple XML: an Atom <feed> holds entries, an RSS <rss> a channel of
 * items.
 */
@Root(strict = false)
class WebFeed {
    @field:ElementList(inline = true, entry = "entry", required = false)
    var entries: MutableList<Entry>? = null

    @field:Element(name = "channel", required = false)
    var channel: Channel? = null
}
