package com.evdarix.lib.mlkc.operations.standard

import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.model.FeedSource
import com.evdarix.lib.mlkc.model.feed.KCFeed
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.general.KCRealm
import com.evdarix.lib.mlkc.utilities.useTransaction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KCRSSLocalFeedsOperationTest {

    @Test
    fun upsertsFeedsByTitleAndDisablesTheOthers() {
        Utils.getRealmInstance().useTransaction { realm ->
            listOf("rss-old", "rss-kept").forEach { name ->
                KCRealm.createWithObjectId(realm, KCFeed::class.java).apply { title = name; rawContentUrl = "http://localhost/$name" }
            }
        }

        val operation = KCRSSLocalFeedsOperation(KCContext(RuntimeEnvironment.getApplication()), arrayOf(
            FeedSource("rss-kept", "http://localhost/kept.xml"),
            FeedSource("rss-new", "http://localhost/new.xml"),
        ))
        operation.execute()
        assertNull(operation.resultError)

        val feeds = Utils.getRealmInstance().where(KCFeed::class.java).findAll()
            .filter { it.title.orEmpty().startsWith("rss-") }.associate { it.title to Triple(it.disabled, it.position, it.rawContentUrl) }
        assertEquals(mapOf(
            "rss-old" to Triple(true, 0, "http://localhost/rss-old"),
            "rss-kept" to Triple(false, 0, "http://localhost/kept.xml"),
            "rss-new" to Triple(false, 1, "http://localhost/new.xml"),
        ), feeds)
    }
}
