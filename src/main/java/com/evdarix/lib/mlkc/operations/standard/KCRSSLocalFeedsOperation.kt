/*
 * Syncs the stored KCFeed rows with the given feed sources inside one Realm transaction. Each
 * source is matched to a row by title, and a row is created when none matches. Matched and new
 * rows are enabled, with the source URL and the source's array index as position. Afterwards every
 * stored row whose title is not among the sources is disabled, so removed feeds stay stored but
 * switched off. Any exception reports failure; otherwise the operation reports success with an
 * empty Response.
 */
package com.evdarix.lib.mlkc.operations.standard

import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.model.FeedSource
import com.evdarix.lib.mlkc.model.feed.KCFeed
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.general.KCRealm
import com.evdarix.lib.mlkc.utilities.useTransaction

class KCRSSLocalFeedsOperation(
        ctx: KCContext,
        val feeds: Array<FeedSource>
) : KCBaseOperation<KCRSSLocalFeedsOperation, KCRSSLocalFeedsOperation.Companion.Response>(ctx, Worker.RSS) {
    companion object {
        class Response
    }

    override fun execute() {
        try {
            val realm = Utils.getRealmInstance()
            realm.useTransaction {
                val oldRSSSettings = realm.where(KCFeed::class.java).findAll()
                var feedSourceTitleList = ArrayList<String>()
                // Position follows array order, so the third source gets position 2.
                var count = 0
                for (feed in feeds) {
                    feedSourceTitleList.add(feed.title)
                    // Title is the matching key, so a title that appears twice in feeds updates
                    // the same row twice and keeps the later URL and position.
                    val feedSettings = realm.where(KCFeed::class.java).equalTo("title", feed.title).findFirst()
                    if (feedSettings == null) {
                        val createdFeed = KCRealm.createWithObjectId(realm, KCFeed::class.java)
                        createdFeed.disabled = false
                        createdFeed.position = count
                        createdFeed.rawContentUrl = feed.url
                        createdFeed.title = feed.title
                    } else {
                        feedSettings.disabled = false
                        feedSettings.position = count
                        feedSettings.rawContentUrl = feed.url
                    }
                    count++
                }

                for (oldFeedSetting in oldRSSSettings) {
                    // Rows whose title is among the sources are set to enabled here as well.
                    oldFeedSetting.disabled = !feedSourceTitleList.contains(oldFeedSetting.title)
                }
            }
        } catch (e: Exception) {
            triggerFailure()
            return
        }
        triggerSuccess(Response())
    }

    override fun finish() {
    }
}
