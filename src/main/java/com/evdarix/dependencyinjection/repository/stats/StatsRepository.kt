/*
 * Forwards a list of stats tags and the analytics flag to a new SendStatsUseCase, along with the
 * injected API configuration and KCContext, running the call inside runBlocking within a block
 * handed to runOnBGThread.
 */
package com.evdarix.dependencyinjection.repository.stats

import com.evdarix.domain.stats.SendStatsUseCase
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.dependencies.repository.stats.IStatsRepository
import com.evdarix.lib.mlkc.dependencies.repository.stats.StatsTags
import com.evdarix.lib.mlkc.utilities.runOnBGThread
import com.evdarix.networking.IApiConfiguration
import kotlinx.coroutines.runBlocking

class StatsRepository(
    private val apiConfiguration : IApiConfiguration,
    private val kcContext: KCContext
) : IStatsRepository {

    override fun sendStats(
        statsTagsList: List<StatsTags<*, *, *, *>>,
        analyticsEnabled: Boolean
    ) {
        // toList builds a new list, so later changes to the caller's list do not reach the send
        // running in the block.
        val mutList = statsTagsList.toList()
        runOnBGThread {
            // runBlocking keeps the thread running this block busy until the use case call
            // finishes.
            runBlocking {
                SendStatsUseCase().sendStats(
                    statsTagsList = mutList,
                    analyticsEnabled = analyticsEnabled,
                    apiConfiguration =  apiConfiguration,
                    kcContext = kcContext
                )
            }
        }
    }
}
