package com.evdarix.lib.mlkc.model

/**
 * An RSS/Atom feed given by the app configuration: its label and the URL of its XML.
 */
data class FeedSource(val title: String, val url: String)
