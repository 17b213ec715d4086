package com.evdarix.mlks.module.base

/**
 * Told by the root activity when the marketing view (carousel) changes.
 */
interface KSOnMarketingViewChangeListener {
    fun onMarketingViewChange()
}
