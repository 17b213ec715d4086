/*
 * Checks KCRSSLocalFeedsOperation, which matches feed sources to stored KCFeed rows by title. A
 * matching source updates a feed's URL and position, a new source creates a feed, and a stored
 * feed missing from the sources is disabled. A second test runs the app's RSS runnable and checks
 * that a feed without a URL does not keep article operations from being queued for a feed after
 * it.
 */
package com.evdarix.lib.mlkc.operations.standard

import com.evdarix.app.AppStartTest
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.model.FeedSource
import com.evdarix.lib.mlkc.model.feed.KCFeed
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.general.KCRealm
import com.evdarix.lib.mlkc.utilities.useTransaction
import com.evdarix.mlks.core.KSApplication
import com.evdarix.rssfeed.operations.RSSFeedArticlesOperation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class KCRSSLocalFeedsOperationTest {

    @Test
    fun upsertsFeedsByTitleAndDisablesTheOthers() {
        Utils.getRealmInstance().useTransaction { realm ->
            listOf("rss-old", "rss-kept").forEach { name ->
                KCRealm.createWithObjectId(realm, KCFeed::class.java).apply { title = name; rawContentUrl = "http://localhost/$name" }
            }
        }

        // One source matches an existing title and the other is new.
        val operation = KCRSSLocalFeedsOperation(KCContext(RuntimeEnvironment.getApplication()), arrayOf(
            FeedSource("rss-kept", "http://localhost/kept.xml"),
            FeedSource("rss-new", "http://localhost/new.xml"),
        ))
        // execute() is called on the test thread instead of being enqueued, so the changes are in
        // Realm when it returns.
        operation.execute()
        assertNull(operation.resultError)

        // Only titles starting with rss- are kept, so feeds from other tests are left out, and
        // each is reduced to its disabled flag, position and URL.
        val feeds = Utils.getRealmInstance().where(KCFeed::class.java).findAll()
            .filter { it.title.orEmpty().startsWith("rss-") }.associate { it.title to Triple(it.disabled, it.position, it.rawContentUrl) }
        // rss-kept takes position 0 and the first source's URL, and rss-new is created at position
        // 1. rss-old, named in no source, is disabled and keeps its URL and position 0.
        assertEquals(mapOf(
            "rss-old" to Triple(true, 0, "http://localhost/rss-old"),
            "rss-kept" to Triple(false, 0, "http://localhost/kept.xml"),
            "rss-new" to Triple(false, 1, "http://localhost/new.xml"),
        ), feeds)
    }

    @Test
    fun theFeedsRunnableQueuesTheArticlesOfTheFeedsAfterOneWithoutUrl() {
        // The transaction first removes every feed, so only these two exist when the runnable
        // reads them, and the one titled no-url has no content URL.
        Utils.getRealmInstance().useTransaction { realm ->
            realm.where(KCFeed::class.java).findAll().deleteAllFromRealm()
            KCRealm.createWithObjectId(realm, KCFeed::class.java).title = "no-url"
            KCRealm.createWithObjectId(realm, KCFeed::class.java).apply { title = "after"; rawContentUrl = "http://localhost/after.xml" }
        }
        val app = RuntimeEnvironment.getApplication() as KSApplication
        app.appConfiguration.rssToExecuteOnRSSDisplay(app.kcContext).run()
        // The article operations wait behind the local one on the RSS worker: they are read, then cancelled.
        val held = CountDownLatch(1)
        app.kcContext.rssHandler.post { held.await() }
        // Waits until an article operation for the second feed is pending.
        AppStartTest.settle { KCBaseOperation.getPendingOperations(RSSFeedArticlesOperation::class.java).any { it.url.endsWith("/after.xml") } }
        // Cancelled so they never run once the worker is released.
        val queued = KCBaseOperation.getPendingOperations(RSSFeedArticlesOperation::class.java).onEach { it.cancel() }.map { it.url }
        held.countDown()
        // The queued list serves as the failure message, showing what was queued instead.
        assertTrue(queued.toString(), "http://localhost/after.xml" in queued)
    }
}
