/*
 * Seeds Realm with five catalogue issues of one version and checks which of them
 * RightsStore.resetRights marks OWNED. An issue is owned when some right's date or number range
 * covers it and every other criterion of that right, such as the version, also holds. Resetting
 * with an empty list then leaves none of them owned.
 */
package com.evdarix.lib.mlkc.dependencies.stores

import android.content.Context
import com.evdarix.lib.mlkc.dependencies.managers.device.DateManager
import com.evdarix.lib.mlkc.dependencies.stores.rights.RightsStore
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCRight
import com.evdarix.lib.mlkc.model.KCVersion
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.general.KCRealm
import com.evdarix.lib.mlkc.utilities.useTransaction
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.GregorianCalendar

@RunWith(RobolectricTestRunner::class)
class RightsStoreTest {

    /**
     * GregorianCalendar months count from zero, so month(m) passes m - 1 to get the first day of
     * month m.
     */
    private fun month(m: Int) = GregorianCalendar(2024, m - 1, 1).time

    /**
     * Only mids with the rs- prefix are read, so issues left in Realm by other tests don't change
     * the result.
     */
    private fun ownedIssues() = Utils.getRealmInstance().where(KCIssue::class.java).findAll()
        .filter { it.mid.startsWith("rs-") && KCIssue.getStatus(it) == KCIssue.Status.OWNED }.map { it.mid }.sorted()

    @Test
    fun issuesAreOwnedWhenARightCoversTheirDateOrNumber() {
        Utils.getRealmInstance().useTransaction { realm ->
            val version = KCRealm.createWithObjectId(realm, KCVersion::class.java).apply { mid = "rs-version" }
            // Issue n (month n, number n), except the last one, numbered 4 in May.
            listOf(1 to 1, 2 to 2, 3 to 3, 4 to 6, 5 to 4).forEach { (m, n) ->
                KCRealm.createWithObjectId(realm, KCIssue::class.java).apply {
                    mid = "rs-$m"; parentVersion = version; inCatalog = true; date = month(m); number = n
                }
            }
        }
        val store = RightsStore(RuntimeEnvironment.getApplication().getSharedPreferences("rights", Context.MODE_PRIVATE), DateManager())

        store.resetRights(listOf(
            KCRight().apply { mid = "dates"; issueDateStart = month(2); issueDateEnd = month(3) },
            KCRight().apply { mid = "numbers"; issueNumberStart = 4; issueNumberEnd = 5 },
            // Every criterion must hold: issue numbers from 1, but of another version.
            KCRight().apply { mid = "other-version"; versionMid = "other"; issueNumberStart = 1 },
        )).blockingAwait()
        // rs-2 and rs-3 fall in the date range, and rs-5 carries number 4, inside 4..5. rs-4
        // carries number 6, outside it, and rs-1 matches nothing, since the right from number 1
        // names another version.
        assertEquals(listOf("rs-2", "rs-3", "rs-5"), ownedIssues())

        store.resetRights(emptyList()).blockingAwait()
        assertEquals(emptyList<String>(), ownedIssues())
    }
}
