/*
 * Downloads carousel text from a list of URLs one after another on the IO dispatcher, and stores
 * each successful body in a process-wide map keyed by URL that all instances share.
 */
package com.evdarix.domain.carousel

import com.evdarix.lib.mlkc.utilities.logger.Log
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class GetCarouselUseCase {

    companion object {
        private val TAG = GetCarouselUseCase::class.java.simpleName
        private val client = OkHttpClient()

        /** The last carousel JSON fetched from each source url. */
        val carousels: MutableMap<String, String> = ConcurrentHashMap()
    }

    /**
     * Fetches each source; a source that fails keeps its last carousel.
     */
    suspend fun refreshCarousels(sourceUrls: List<String>) = withContext(Dispatchers.IO) {
        sourceUrls.forEach { url ->
            try {
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (response.isSuccessful) {
                        // A successful reply with no body is stored as an empty string, replacing
                        // the previous carousel.
                        carousels[url] = response.body?.string() ?: ""
                    } else {
                        Log.w(TAG, "refreshCarousels: $url: HTTP ${response.code}")
                    }
                }
            } catch (e: Exception) {
                // Network and IO failures are logged and skipped, so the next URL is still tried.
                Log.e(TAG, "refreshCarousels: $url: $e", e)
            }
        }
    }
}
