/*
 * Declares rights operations: refreshing rights or compiled rights and invalidating them, each
 * taking an optional Result<Unit> completion callback.
 */
package com.evdarix.lib.mlkc.dependencies.repository.rights

import com.evdarix.lib.mlkc.dependencies.repository.IRepository

interface IRightsRepository : IRepository {

    fun refreshRights(completion: ((Result<Unit>) -> Unit)? = null)

    fun refreshCompiledRights(completion: ((Result<Unit>) -> Unit)? = null)

    fun invalidate(completion: ((Result<Unit>) -> Unit)? = null)
}
