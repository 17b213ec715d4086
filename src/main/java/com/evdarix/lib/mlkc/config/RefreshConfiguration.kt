package com.evdarix.lib.mlkc.config

/**
 * What the periodic refresh does after the catalogue: the feeds' runnable, the carousel and tag
 * sources, and the auto-downloads.
 */
data class RefreshConfiguration(
    val rssToExecuteOnRSSDisplay: Runnable?,
    val carouselUrl: String?,
    val tagCmsUrl: String?,
    val lazyLoadingEnabled: Boolean,
    val shouldShowAutoDownloadLastIssueTitlePicker: Boolean
)
