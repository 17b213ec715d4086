/*
 * Builds a task that loads the configured RSS sources and then queues one article download per
 * stored feed. The source operation runs first; its success callback reads all KCFeed rows from
 * Realm and queues a RSSFeedArticlesOperation for each one with a URL. The callback also stamps
 * the pager's refresh timer.
 */
package com.evdarix.rssfeed

import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.model.feed.KCFeed
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation
import com.evdarix.lib.mlkc.operations.standard.KCRSSLocalFeedsOperation
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.mlks.config.KSConfiguration
import com.evdarix.mlks.module.feed.KSFeedPagerFragment
import com.evdarix.rssfeed.operations.RSSFeedArticlesOperation

object MainRssObject {

    /**
     * Nothing is queued until the returned Runnable is run, so the caller decides when and on
     * which thread the requests start.
     */
    fun rssToExecuteOnRSSDisplay(configuration: KSConfiguration, kcContext: KCContext): Runnable {
        return Runnable {
            enqueueFeedSources(configuration, kcContext)
        }
    }


    /**
     * Send the RSS Request for each rss feeds provided
     */
    private fun enqueueFeedSources(configuration: KSConfiguration, context: KCContext) {
        /* Create the local operation */
        val rssFeed = configuration.feedSourceList()
        Log.e("rssFeed", rssFeed.toString())
        Log.e("rssFeed size", rssFeed.size.toString())

        // The source list must not be null here; the !! throws NullPointerException if it is.
        val operation = KCRSSLocalFeedsOperation(context, rssFeed!!)

        // Set before the operation is queued, so the callback is in place before it runs.
        operation.setPrivateListener(object :
            KCBaseOperation.Listener<KCRSSLocalFeedsOperation, KCRSSLocalFeedsOperation.Companion.Response> {
            override fun onSuccess(
                operation: KCRSSLocalFeedsOperation,
                response: KCRSSLocalFeedsOperation.Companion.Response,
            ) {
                val realm = Utils.getRealmInstance()
                // Records when this refresh completed, in milliseconds since the epoch.
                KSFeedPagerFragment.REFRESH_TIMER_CURRENT = System.currentTimeMillis()
                // Every stored KCFeed is read, not only those this operation wrote. copyFromRealm
                // gives detached copies, so their fields can be read after the loop without the
                // Realm instance.
                for (feed in realm.copyFromRealm(
                    realm.where(KCFeed::class.java).findAll()
                )) {
                    // One article operation per feed. A feed with a null rawContentUrl is skipped,
                    // and the feeds after it are still queued.
                    context.enqueueOperation(
                        RSSFeedArticlesOperation(
                            feed.mid,
                            feed.rawContentUrl ?: continue,
                            context
                        )
                    )
                }
            }

            // On failure nothing is queued and the refresh timer keeps its old value.
            override fun onFailure(
                operation: KCRSSLocalFeedsOperation,
                error: KCBaseOperation.Error,
            ) {
            }
        })

        context.enqueueOperation(operation)
    }


}
