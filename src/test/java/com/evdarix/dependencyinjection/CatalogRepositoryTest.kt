/*
 * Fetches the catalog from the local backend through CatalogRepository and checks what lands in
 * Realm. It expects both titles, an issue linked to its version and marked as in the catalog, that
 * issue's two release formats, and a preview issue flagged as such. The Backend field starts one
 * server per test, and @After stops it.
 */
package com.evdarix.dependencyinjection

import com.evdarix.dependencyinjection.repository.catalog.CatalogRepository
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCIssueRelease
import com.evdarix.lib.mlkc.model.KCTitle
import com.evdarix.lib.mlkc.utilities.Utils
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CatalogRepositoryTest {
    private val backend = Backend()

    @After
    fun stop() = backend.server.stop()

    @Test
    fun theRemoteCatalogIsWrittenIntoRealm() {
        // runBlocking is used because fetchCatalog suspends; Realm is read only after it returns.
        runBlocking { CatalogRepository(backend.conf, KCContext(RuntimeEnvironment.getApplication())).fetchCatalog() }

        val realm = Utils.getRealmInstance()
        // Ids and formats are sorted before comparison, so the order in which Realm returns
        // objects does not matter.
        assertEquals(listOf("title-df", "title-dfhs"), realm.where(KCTitle::class.java).findAll().map { it.mid }.sorted())
        val issue = realm.where(KCIssue::class.java).equalTo("mid", "issue-df-1405").findFirst()!!
        assertEquals("version-df-fr", issue.parentVersion!!.mid)
        assertTrue(issue.inCatalog)
        assertEquals(
            listOf("package-451", "x-ml-pdf"),
            realm.where(KCIssueRelease::class.java).equalTo("parentIssue.objectId", issue.objectId).findAll().map { it.format }.sorted()
        )
        val preview = realm.where(KCIssue::class.java).equalTo("mid", "issue-df-1405-preview").findFirst()!!
        assertTrue(preview.isPreview)
    }
}
