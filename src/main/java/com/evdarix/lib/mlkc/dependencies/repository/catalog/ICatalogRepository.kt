package com.evdarix.lib.mlkc.dependencies.repository.catalog

import com.evdarix.lib.mlkc.dependencies.repository.IRepository

/**
 * The catalogue of titles, versions and issues.
 */
interface ICatalogRepository : IRepository {
    /** Fetches the remote catalogue into the local store; then runs once the fetch returned. */
    fun refreshCatalog(then: () -> Unit)
}
