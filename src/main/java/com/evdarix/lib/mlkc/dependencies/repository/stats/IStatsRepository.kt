package com.evdarix.lib.mlkc.dependencies.repository.stats

import com.evdarix.lib.mlkc.dependencies.repository.IRepository

/**
 * Usage statistics ("hits") sent to the server.
 */
interface IStatsRepository : IRepository {
    /** The member is named in the hits only when analyticsEnabled. */
    fun sendStats(statsTagsList: List<StatsTags<*, *, *, *>>, analyticsEnabled: Boolean)
}
