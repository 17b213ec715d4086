package com.evdarix.onereader.repository

/**
 * Remembers whether the page advert of the release was already shown.
 */
interface PageAdRepository {
    var didPresentPageAd: Boolean
}
