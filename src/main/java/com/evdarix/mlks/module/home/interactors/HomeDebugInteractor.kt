/*
 * Deletes the most recent issue and every release whose parent is that issue from the local Realm
 * store, wrapped in a Completable that does the work when subscribed. If there is no last issue,
 * nothing is deleted and the Completable still completes.
 */
package com.evdarix.mlks.module.home.interactors

import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.model.KCIssueRelease
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.mlks.core.utilities.model.KSIssue
import com.evdarix.mlks.module.abstracts.BaseContract
import io.reactivex.Completable

class HomeDebugInteractor(
        val kcContext: KCContext) : BaseContract.Interactor {

    fun deleteLastIssueDebug(): Completable {
        return Completable.create {
            val realm = Utils.getRealmInstance()
            val lastIssue = KSIssue.getLastIssue(kcContext)
            if (lastIssue != null) {
                realm.beginTransaction()
                // Releases are matched by the issue's objectId and deleted in the same transaction
                // as the issue, so both are removed together when it commits.
                realm.where(KCIssueRelease::class.java)
                        .equalTo("parentIssue.objectId", lastIssue.objectId)
                        .findAll()
                        .deleteAllFromRealm()
                lastIssue.deleteFromRealm()
                realm.commitTransaction()
            }
            // The Realm is closed on both branches.
            realm.close()
            it.onComplete()
        }
    }
}
