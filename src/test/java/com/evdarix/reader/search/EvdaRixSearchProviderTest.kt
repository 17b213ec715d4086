/*
 * Runs EvdaRixSearchProvider against the local Backend server and the release under
 * stubs/server/data, for a text whose words match nothing. The search helper turns the callback
 * API into a returned Result by waiting until the callback has fired, and fails the test if it
 * never does. The server is stopped after each test.
 */
package com.evdarix.reader.search

import android.os.Looper
import com.evdarix.dependencyinjection.Backend
import com.evdarix.onereader.data.session.ReaderSettings
import com.evdarix.onereader.feature.search.model.SearchResponse
import com.evdarix.reader.XmlPdfReaderDataSource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EvdaRixSearchProviderTest {
    private val backend = Backend()

    @After
    fun stop() = backend.server.stop()

    private fun search(provider: EvdaRixSearchProvider, text: String): Result<SearchResponse> {
        var result: Result<SearchResponse>? = null
        provider.search(text) { result = it }
        // Callbacks posted to the paused Robolectric main looper only run when it is idled, so
        // each await check idles it before testing whether the result has arrived.
        assertTrue(backend.await { shadowOf(Looper.getMainLooper()).idle(); result != null })
        return result!!
    }

    @Test
    fun aTextWithNoHitGetsTheStandInsSuggestionsBestFirst() {
        val context = RuntimeEnvironment.getApplication()
        val dataSource = XmlPdfReaderDataSource(ReaderSettings()).apply { init(context, java.io.File("stubs/server/data/release").absolutePath) }
        val provider = EvdaRixSearchProvider(
            context, backend.conf.kioskPointOfSaleMid, backend.conf.kioskBasicAuth, backend.conf.kioskBusinessMid,
            "issue-df-1402", dataSource
        )

        // Both words are misspelt; getOrThrow fails the test if the search itself failed.
        val none = search(provider, "recetes budjet").getOrThrow()
        assertTrue(none.items.isEmpty())
        // One misspelt word corrected at a time; the closer correction (1 letter in 8) comes first
        assertEquals(listOf("recettes budjet", "recetes budget"), none.suggestions)
    }
}
