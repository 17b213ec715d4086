package com.evdarix.lib.mlkc.dependencies.stores.rights

import com.evdarix.lib.mlkc.model.KCRight
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import java.util.Date

/**
 * Persistence of the reader's rights, and of when they were last refreshed and synchronised.
 */
interface IRightsStore {

    fun getRights(): Single<List<KCRight>>

    fun observeOnRightsChanges(): Observable<List<KCRight>>

    /** Adds the rights, replacing the stored ones with the same mid. */
    fun saveRights(rightsToSave: List<KCRight>): Completable

    /** Replaces all the stored rights. */
    fun resetRights(rights: List<KCRight>): Completable

    fun deleteRights(): Completable

    fun getRefreshAt(): Date

    fun getSyncAt(): Date

    fun updateLastUpdateAtToNow()

    fun deleteLastUpdateAt()

    fun updateLastSyncAtToNow()

    fun deleteLastSyncAt()
}
