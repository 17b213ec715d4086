/*
 * Converts parsed feed categories into KCFeed entries, using the category identifier as the
 * content URL and the list index as position.
 */
package com.evdarix.rssfeed.mapper

import com.evdarix.lib.mlkc.model.feed.KCFeed
import com.evdarix.rssfeed.operations.models.Categories
import com.evdarix.rssfeed.operations.models.FeedCategory

fun FeedCategory.toKCFeed(index: Int): KCFeed = KCFeed().apply {
    title = this@toKCFeed.name
    rawContentUrl = this@toKCFeed.identifier
    this.position = index
}

/**
 * A null category list gives an empty list.
 */
fun Categories.toKcFeed(): List<KCFeed> =
    categories?.mapIndexed { index, feedCategory ->
        feedCategory.toKCFeed(index)
    } ?: arrayListOf()
