/*
 * Keeps the user's KCRight records in Realm and two timestamps in SharedPreferences. saveRights
 * and resetRights write the new rights in one transaction. Then updateRightsForIssues recomputes
 * the hasRight flag of KCIssue records in a second transaction, and finally the last-update time
 * is stored. getRefreshAt and getSyncAt turn the stored times into due dates by adding a fixed
 * delta. Callers are expected to call updateLastSyncAtToNow themselves, because no write method
 * here does it.
 */
package com.evdarix.lib.mlkc.dependencies.stores.rights

import android.content.SharedPreferences
import com.evdarix.lib.mlkc.dependencies.managers.device.IDateManager
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCRight
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.logger.Log
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.RealmResults
import io.realm.rx.CollectionChange
import java.util.Date

class RightsStore(
        val sharedPreferences: SharedPreferences,
        val dateManager: IDateManager,
) : IRightsStore {

    val TAG = RightsStore::class.java.simpleName
    val KEY_RIGHTS_LAST_UPDATED_AT = "user:rights:last_update_at"
    val KEY_RIGHTS_LAST_SYNC_AT = "user:rights:last_sync_at"
    /**
     * 5 * 60 * 1000 = 300,000 ms, which is added to the last update time by getRefreshAt.
     */
    val REFRESH_DELTA_IN_MILLIS: Long = 5 * 60 * 1000 // 5 MIN
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, which is added to the last sync time by getSyncAt.
     */
    val SYNC_DELTA_IN_MILLIS: Long = 60 * 60 * 1000 // 1 HOUR

    override fun getRights(): Single<List<KCRight>> = Single.create { emitter ->
        var rights: List<KCRight> = listOf()
        Utils.getRealmInstance().use {
            // copyFromRealm detaches the objects, so the emitted list stays usable after `use`
            // closes the instance.
            it.executeTransaction { realm -> rights = realm.copyFromRealm(getRightsQuery(realm).findAll()).toList() }
        }
        emitter.onSuccess(rights)
    }

    // The realm instance stays open so the changeset observable keeps emitting.
    override fun observeOnRightsChanges(): Observable<List<KCRight>> {
        val realmInstance = Utils.getRealmInstance()
        // findAll returns live results, so each change to the KCRight table emits the whole
        // updated collection, not just the delta.
        val getRights = getRightsQuery(realmInstance).findAll()
        return getRights.asChangesetObservable()
                .map { realmResults: CollectionChange<RealmResults<KCRight>> -> realmResults.collection }
    }

    override fun saveRights(rightsToSave: List<KCRight>): Completable = Completable.create { emitter ->
        Utils.getRealmInstance().use {
            it.executeTransaction { realm ->
                val rights = realm.where(KCRight::class.java).findAll()
                val mids = rightsToSave.map { right -> right.mid }
                // Only stored rights whose mid also appears in the incoming list are removed. For
                // example, stored mids {a, b} saved with {b, c} keeps a, replaces b and adds c.
                val rightsToDelete: List<KCRight> = rights.filter { right -> mids.contains(right.mid) }
                rightsToDelete.forEach { kcRight -> kcRight.deleteFromRealm() }
                realm.copyToRealmOrUpdate(rightsToSave)
            }
        }
        // This runs after the rights transaction has committed, so the issue recomputation sees
        // the newly saved rights.
        updateRightsForIssues()
        updateLastUpdateAtToNow()
        emitter.onComplete()
    }

    override fun resetRights(rightsToSave: List<KCRight>): Completable = Completable.create { emitter ->
        Utils.getRealmInstance().use {
            it.executeTransaction { realm ->
                val rights = realm.where(KCRight::class.java).findAll()
                // Unlike saveRights, this removes every stored right first, so afterwards the
                // table holds exactly rightsToSave.
                rights.deleteAllFromRealm()
                realm.copyToRealmOrUpdate(rightsToSave)
            }
        }
        updateRightsForIssues()
        updateLastUpdateAtToNow()
        emitter.onComplete()
    }

    fun getRightsQuery(realm: Realm): RealmQuery<KCRight> = realm.where(KCRight::class.java)

    /**
     * Issue flags and timestamps are left untouched here, so issues keep hasRight until
     * updateRightsForIssues runs again.
     */
    override fun deleteRights(): Completable = Completable.create { emitter ->
        Utils.getRealmInstance().use {
            it.executeTransaction { realm ->
                val mutableRights = getRightsQuery(realm).findAll()
                mutableRights.deleteAllFromRealm()
            }
        }
        emitter.onComplete()
    }

    override fun updateLastUpdateAtToNow() {
        val currentDate = dateManager.getCurrentDate()
        sharedPreferences.edit().putLong(KEY_RIGHTS_LAST_UPDATED_AT, currentDate.time).apply()
    }

    override fun getRefreshAt(): Date {
        // An absent key reads as 0, so the due date is computed from timestamp 0 plus the delta.
        val rightsLastUpdatedAtTime = sharedPreferences.getLong(KEY_RIGHTS_LAST_UPDATED_AT, 0)
        val rightsLastUpdatedAtDate = dateManager.getDateFromTimestamp(rightsLastUpdatedAtTime)
        return dateManager.addDelta(rightsLastUpdatedAtDate, REFRESH_DELTA_IN_MILLIS)
    }

    override fun deleteLastUpdateAt() {
        sharedPreferences.edit().remove(KEY_RIGHTS_LAST_UPDATED_AT).apply()
    }

    override fun updateLastSyncAtToNow() {
        val currentDate = dateManager.getCurrentDate()
        sharedPreferences.edit().putLong(KEY_RIGHTS_LAST_SYNC_AT, currentDate.time).apply()
    }

    override fun getSyncAt(): Date {
        val rightsLastSyncAtTime = sharedPreferences.getLong(KEY_RIGHTS_LAST_SYNC_AT, 0)
        val rightsLastSyncAtDate = dateManager.getDateFromTimestamp(rightsLastSyncAtTime)
        return dateManager.addDelta(rightsLastSyncAtDate, SYNC_DELTA_IN_MILLIS)
    }

    override fun deleteLastSyncAt() {
        sharedPreferences.edit().remove(KEY_RIGHTS_LAST_SYNC_AT).apply()
    }

    fun updateRightsForIssues() {
        Utils.getRealmInstance().use { realm ->
            realm.executeTransaction {
                // Clearing first makes issues that no longer match any right lose hasRight before
                // the matching ones are set again.
                clearRightsForIssues(realm)
                compileRightsForIssues(realm)
            }
        }
    }

    fun clearRightsForIssues(realm: Realm = Utils.getRealmInstance()) {
        // Only issues with hasRight true and hasRightFromCatalog false are reset, so rights that
        // come from the catalog survive the clear.
        realm
                .where(KCIssue::class.java)
                .equalTo(KCIssue::hasRight.name, true)
                .equalTo(KCIssue::hasRightFromCatalog.name, false)
                .findAll()
                .forEach { issue: KCIssue ->
                    issue.hasRight = false
                    KCIssue.computeStatus(issue)
                }
    }

    fun compileRightsForIssues(realm: Realm = Utils.getRealmInstance()) {
        val userRights: RealmResults<KCRight> = realm.where(KCRight::class.java).findAll()
        // With no rights, the or-group built below would have no conditions, so the method returns
        // and no issue is set.
        if (userRights.isEmpty()) {
            Log.d(TAG, "compileRightsForIssues: no issue rights to update")
            return
        }

        // The final query has the shape inCatalog == true AND ((filters of right 1) OR (filters of
        // right 2) ...). The outer beginGroup is closed after the loop.
        var rightsWereDownloadedQuery: RealmQuery<KCIssue> = realm.where(KCIssue::class.java).equalTo(KCIssue::inCatalog.name, true).beginGroup()

        userRights.forEachIndexed { index: Int, kCRight: KCRight ->
            rightsWereDownloadedQuery = KCRight.applyFiltersOnIssueQuery(kCRight, rightsWereDownloadedQuery.beginGroup()).endGroup()

            // or() is added only between groups, so there is no trailing or before the closing
            // endGroup. With two rights, the loop runs group, or, group.
            if (index != userRights.lastIndex) {
                rightsWereDownloadedQuery = rightsWereDownloadedQuery.or()
            }
        }
        rightsWereDownloadedQuery = rightsWereDownloadedQuery.endGroup()

        val issuesThatHaveAtLeastOneMatchingRights: RealmResults<KCIssue> = rightsWereDownloadedQuery.findAll()
        issuesThatHaveAtLeastOneMatchingRights.forEach { issue: KCIssue ->
            issue.hasRight = true
            KCIssue.computeStatus(issue)
            // After the parent's flag changes, computeStatus is also re-run for each add-in that
            // getAddIns returns.
            KCIssue.getAddIns(issue).forEach { addIn: KCIssue ->
                KCIssue.computeStatus(addIn)
            }
        }
        Log.d(TAG, "compileRightsForIssues: number of issue: ${issuesThatHaveAtLeastOneMatchingRights.size}")
    }
}
