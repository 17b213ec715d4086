/*
 * Builds a FeedsRepository by hand from the container's stores and a feeds service made with the
 * V5 REST client's Retrofit instance, so the sync goes to the local backend. After one sync the
 * test checks the stored categories. It also checks that a free article is linked to its feed, is
 * not in preview and has its full content, and that another article is stored in preview.
 */
package com.evdarix.dependencyinjection

import com.evdarix.app.feed.ArticleMapper
import com.evdarix.lib.mlkc.model.authentication.LoginMethod
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.rssfeed.mapper.WebFeedMapper
import com.evdarix.rssfeed.provider.FeedNetworkProvider
import com.evdarix.rssfeed.repository.FeedsRepository
import com.evdarix.rssfeed.service.FeedsService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FeedsRepositoryTest {
    private val backend = Backend()

    @After
    fun stop() = backend.server.stop()

    @Test
    fun feedsSyncStoresTheCategoriesAndTheirArticlesInPreviewForTheDevice() {
        // No member signs in here, which is the "for the device" case the test name refers to; the
        // login method only picks the container's configuration.
        val dependencies = backend.dependencies(LoginMethod.OAUTH2_V5)
        val feedsService = dependencies.apiV5RestClient.apiClient.create(FeedsService::class.java)
        val repository = FeedsRepository(
            RuntimeEnvironment.getApplication(), dependencies.feedStore, dependencies.articlesStore, FeedNetworkProvider(feedsService),
            WebFeedMapper(ArticleMapper())
        )
        runBlocking { repository.syncFeedsAndArticles() }

        // Feed titles are compared in stored order, while articles are found by title.
        assertEquals(listOf("Argent", "Droit"), dependencies.feedStore.getAllFeeds().map { it.title })
        val articles = Utils.getRealmInstance().where(KCFeedArticle::class.java).findAll()
        val free = articles.first { it.title == "Livret A : ce qui change en janvier" }
        assertEquals("Argent", free.feed!!.title)
        assertFalse(free.isPreview)
        assertTrue(free.content!!.contains("Voici ce que cela change"))
        assertTrue(articles.first { it.title == "Impôts 2027 : les nouvelles tranches" }.isPreview)
    }
}
