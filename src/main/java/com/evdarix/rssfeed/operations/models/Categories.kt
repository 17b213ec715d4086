package com.evdarix.rssfeed.operations.models

import com.google.gson.annotations.SerializedName

/** The feed categories; each one's identifier names its feed. */
data class Categories(
    @SerializedName("categories")
    val categories: List<FeedCategory>?
)

data class FeedCategory(
    @SerializedName("name")
    val name: String?,
    @SerializedName("identifier")
    val identifier: String?
)

/** Whether the member may read the full text of the paywalled articles. */
data class HasAccessOnFeed(
    @SerializedName("access")
    val access: Boolean
)
