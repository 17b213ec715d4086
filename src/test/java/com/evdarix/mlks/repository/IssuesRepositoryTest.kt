package com.evdarix.mlks.repository

import android.os.Looper
import com.evdarix.app.AppConfiguration
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCVersion
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.general.KCRealm
import com.evdarix.lib.mlkc.utilities.useTransaction
import io.realm.Sort
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.BackendServer
import java.io.File

/** The title screen's issue list: with lazy loading, a version's issues are fetched from the backend, then read sorted. */
@RunWith(RobolectricTestRunner::class)
class IssuesRepositoryTest {
    private val server = BackendServer.start(0, File("stubs/server/data"))
    private val ctx = KCContext(RuntimeEnvironment.getApplication()).apply {
        settings.apiV4BaseUrl = server.baseUrl() + "4.0/"
        settings.apiV4PointOfSaleMid = "pos-local-test"
        settings.apiV4BasicAuth = "local-test-basic-auth"
    }
    private val configuration = object : AppConfiguration() {
        override fun kioskEnableLazyLoading() = true
    }

    @After
    fun stop() = server.stop()

    @Test
    fun getIssuesFetchesTheVersionThenGivesItsIssuesSorted() {
        lateinit var version: KCVersion
        Utils.getRealmInstance().useTransaction {
            // Other tests of this process leave their catalogue in the in-memory Realm.
            it.where(KCIssue::class.java).findAll().deleteAllFromRealm()
            it.where(KCVersion::class.java).findAll().deleteAllFromRealm()
            version = KCRealm.createWithObjectId(it, KCVersion::class.java).apply { mid = "version-df-fr" }
        }
        val repository = IssuesRepository(configuration, ctx)
        val params = IssuesDataSource.IssuesParams(version.objectId, true, "date", Sort.DESCENDING, null)

        // The first call starts the fetch (RefreshListener); the second joins the pending one.
        val results = mutableListOf<List<String>>()
        repeat(2) { repository.getIssues(params).subscribe({ list -> results.add(list.map { it.mid!! }) }, { results.add(listOf("error: $it")) }) }
        val deadline = System.currentTimeMillis() + 10_000
        while (results.size < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The repository's query does not leave out add-ins (the title screen's own query does).
        val expected = listOf("issue-df-1405", "issue-df-1404", "issue-df-1404-guide", "issue-df-1403", "issue-df-1402")
        assertEquals(listOf(expected, expected), results)
    }
}
