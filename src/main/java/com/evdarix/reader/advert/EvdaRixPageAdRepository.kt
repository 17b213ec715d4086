/*
 * Stores, per product, whether a page ad was already shown, as a boolean in a private preferences
 * file keyed by the last three path segments of the product URI.
 */
package com.evdarix.reader.advert

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.evdarix.onereader.repository.PageAdRepository
import com.evdarix.reader.XmlPdfReaderDataSource

class EvdaRixPageAdRepository(val dataSource: XmlPdfReaderDataSource) : PageAdRepository {

    /**
     * URIs that share their last three segments share one flag; for example, segments a/b/c/d give
     * the key b/c/d.
     */
    private val pathSuffix: String
        get()      = dataSource.product.uri.pathSegments.takeLast(3).joinToString("/")

    private val adPreferences: SharedPreferences
        get()      = dataSource.context.getSharedPreferences("ONE_READER_ADVERT", Context.MODE_PRIVATE)

    override var didPresentPageAd: Boolean
        get()      = adPreferences.getBoolean(pathSuffix, false)
        set(value) { adPreferences.edit { putBoolean(pathSuffix, value)} }
}
