/*
 * Runs issue and term operations against a local BackendServer that serves stub data from
 * stubs/server/data, then checks what they saved in Realm. Each test instance starts its own
 * server on a free port and points the context's API base URL and credentials at it, and the
 * server is stopped after each test. The await helper gives a recording listener to the code under
 * test and idles the main looper until an outcome arrives. It returns the operation on success and
 * the error on failure.
 */
package com.evdarix.lib.mlkc.operations.standard

import android.os.Looper
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCIssueRelease
import com.evdarix.lib.mlkc.model.KCProduct
import com.evdarix.lib.mlkc.model.KCTerm
import com.evdarix.lib.mlkc.model.KCVersion
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.general.KCDate
import com.evdarix.lib.mlkc.utilities.general.KCRealm
import com.evdarix.lib.mlkc.utilities.useTransaction
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.BackendServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class KCIssueOperationsTest {
    /**
     * Port 0 picks a free port, and baseUrl() then gives the address the API URL is built from.
     */
    private val server = BackendServer.start(0, File("stubs/server/data"))
    private val ctx = KCContext(RuntimeEnvironment.getApplication()).apply {
        settings.apiV4BaseUrl = server.baseUrl() + "4.0/"
        settings.apiV4PointOfSaleMid = "pos-local-test"
        settings.apiV4BasicAuth = "local-test-basic-auth"
    }

    @After
    fun stop() = server.stop()

    /** Runs the main looper until the operation's listener has been told, then returns the result. */
    private fun <O : KCBaseOperation<*, *>, R> await(start: (KCBaseOperation.Listener<O, R>) -> Unit): Any? {
        val results = mutableListOf<Any?>()
        start(object : KCBaseOperation.Listener<O, R> {
            // The operation itself is recorded instead of the response, so tests can read its
            // fields such as retrieveProductOperation.
            override fun onSuccess(operation: O, response: R) { results.add(operation) }
            override fun onFailure(operation: O, error: KCBaseOperation.Error) { results.add(error) }
        })
        val deadline = System.currentTimeMillis() + 10_000
        while (results.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // single() fails if nothing arrived within ten seconds or if more than one outcome did.
        return results.single()
    }

    /**
     * Counts only catalogue issues of the given version that are not add-ins, sorted by mid.
     */
    private fun catalogMids(version: KCVersion) = Utils.getRealmInstance().where(KCIssue::class.java)
        .equalTo("parentVersion.objectId", version.objectId).equalTo("inCatalog", true).equalTo("isAddIn", false).findAll().map { it.mid }.sorted()

    @Test
    fun aVersionsIssuesArriveInRealmPageByPage() {
        lateinit var version: KCVersion
        Utils.getRealmInstance().useTransaction { version = KCRealm.createWithObjectId(it, KCVersion::class.java).apply { mid = "version-df-fr" } }
        // With a page size of two, the first fetch brings only the two newest issues, 1404 and
        // 1405.
        ctx.settings.issuesByVersionFromRemoteCatalog = 2

        val first = await<KCFetchRemoteIssuesForVersionOperation, Any?> { KCVersion.fetchIssues(ctx, version, it) }
            as KCFetchRemoteIssuesForVersionOperation
        assertEquals(listOf("issue-df-1404", "issue-df-1405"), catalogMids(version))
        // Each fetched issue carries a product identifier, and the follow-up product lookup gets
        // both of them.
        assertEquals(setOf("com.evdarix.dossierfamilial.issue.1405", "com.evdarix.dossierfamilial.issue.1404"),
            first.retrieveProductOperation!!.productIdentifiers)

        // The next page, from the oldest issue shown on; the newer ones stay in the catalogue.
        ctx.settings.issuesByVersionFromRemoteCatalog = 3
        // A page of three from the given date brings 1404, 1403 and 1402; 1402 is free, so the
        // product lookup gets only 1404 and 1403.
        val older = await<KCFetchRemoteIssuesForVersionOperation, Any?> {
            KCVersion.fetchIssuesWithDates(ctx, version, KCDate.asDate("2026-11-01"), it)
        } as KCFetchRemoteIssuesForVersionOperation
        assertEquals(listOf("issue-df-1402", "issue-df-1403", "issue-df-1404", "issue-df-1405"), catalogMids(version))
        // The free issue brings no product.
        assertEquals(setOf("com.evdarix.dossierfamilial.issue.1404", "com.evdarix.dossierfamilial.issue.1403"), older.retrieveProductOperation!!.productIdentifiers)
        // After both fetches have been heard, the version's fetching state is back to IDLE.
        assertEquals(KCVersion.FetchingState.IDLE, KCVersion.getFetchingstate(ctx, version))
    }

    @Test
    fun getIssueSavesTheIssueWithItsReleaseFormat() {
        // Products are deleted first, so the product found below is one this operation saved.
        Utils.getRealmInstance().executeTransaction { it.where(KCProduct::class.java).findAll().deleteAllFromRealm() }
        val result = await<KCGetIssueOperation, KCGetIssueOperation.Response> { listener ->
            ctx.enqueueOperation(KCGetIssueOperation(ctx, "issue-df-1403").apply { setListener(listener) })
        }
        assertNotNull(result as? KCGetIssueOperation)

        val realm = Utils.getRealmInstance()
        val issue = realm.where(KCIssue::class.java).equalTo("mid", "issue-df-1403").findFirst()!!
        // The issue's date is stored as separate year, month and day fields.
        assertEquals(listOf(2025, 10, 1), listOf(issue.year, issue.month, issue.day))
        val releases = realm.where(KCIssueRelease::class.java).equalTo("parentIssue.objectId", issue.objectId).findAll()
        assertEquals(listOf("x-ml-pdf"), releases.map { it.format })
        // The release size is taken from the stub data as a Long.
        assertEquals(45002711L, releases.single().size)
        // No store answered, so the issue's product is not buyable.
        val product = realm.where(KCProduct::class.java).equalTo("productIdentifier", issue.productIdentifier).findFirst()!!
        assertEquals(KCProduct.Status.NONE, KCProduct.getStatus(product))
        assertEquals(KCIssue.Status.NONE, KCIssue.getStatus(issue))
        // No KCGetIssueOperation stays pending once its listener has been told.
        assertNull(KCBaseOperation.getFirstPendingOperation(KCGetIssueOperation::class.java))
    }

    @Test
    fun termsAreFetchedAndATermNoLongerSoldIsUnavailable() {
        // A term absent from the remote answer is set available first, so the test can see the
        // fetch turn it off.
        Utils.getRealmInstance().useTransaction { KCRealm.createWithObjectId(it, KCTerm::class.java).apply { mid = "term-old"; isAvailable = true } }

        assertNotNull(await<KCFetchRemoteTermsOperation, KCFetchRemoteTermsOperation.Response> { listener ->
            ctx.enqueueOperation(KCFetchRemoteTermsOperation(ctx).apply { setListener(listener) })
        } as? KCFetchRemoteTermsOperation)

        val terms = Utils.getRealmInstance().where(KCTerm::class.java).findAll().associateBy { it.mid }
        assertEquals("com.evdarix.dossierfamilial.subscription.12m", terms["term-df-12m"]!!.productIdentifier)
        // Terms in the answer are available, while the earlier local term is kept in Realm but
        // marked unavailable instead of deleted.
        assertEquals(mapOf("term-df-12m" to true, "term-df-1m" to true, "term-old" to false), terms.mapValues { it.value.isAvailable })
    }
}
