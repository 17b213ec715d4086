/*
 * Downloads issue releases from a local BackendServer that answers both the API and the content
 * URLs. A release of an issue served for free goes from DOWNLOADABLE through download and install
 * to AVAILABLE, with its files under the app's internal files directory. A release of an issue not
 * owned gets no ticket: its download operation fails with an error code and the release ends
 * PAUSED. Each test instance starts its own server on a free port and stops it after the test.
 */
package com.evdarix.lib.mlkc.operations.standard

import android.os.Environment
import android.os.Looper
import androidx.core.content.ContextCompat
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.context.RequestContext
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCIssueRelease
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.general.KCRealm
import com.evdarix.lib.mlkc.utilities.useTransaction
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import server.BackendServer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class KCIssueReleaseDownloadTest {
    private val server = BackendServer.start(0, File("stubs/server/data"))
    private val ctx = KCContext(RuntimeEnvironment.getApplication()).apply {
        settings.apiV4BaseUrl = server.baseUrl() + "4.0/"
        settings.contentBaseUrl = server.baseUrl() + "access/"
        settings.apiV4PointOfSaleMid = "pos-local-test"
        settings.apiV4BasicAuth = "local-test-basic-auth"
    }

    @After
    fun stop() = server.stop()

    /**
     * In one transaction, creates an issue with the given mid and one downloadable x-ml-pdf
     * release for it. The managed release is returned so tests can read its status as it changes.
     */
    private fun release(issueMid: String): KCIssueRelease {
        lateinit var release: KCIssueRelease
        Utils.getRealmInstance().useTransaction { realm ->
            val issue = KCRealm.createWithObjectId(realm, KCIssue::class.java).apply { mid = issueMid }
            release = KCRealm.createWithObjectId(realm, KCIssueRelease::class.java).apply {
                format = "x-ml-pdf"
                parentIssue = issue
                // The status is stored as its Int form from toInt().
                rawStatus = KCIssueRelease.Status.DOWNLOADABLE.toInt()
            }
        }
        return release
    }

    /** Runs the main looper, moving the clock on (the install is posted with a delay), until the condition holds. */
    private fun awaitMain(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            // idleFor moves the main looper's clock on by 10 ms while running tasks, so delayed
            // posts come due, which idle() alone would not do.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }

    @Test
    fun aFreeIssueIsDownloadedAndInstalledAndAnIssueNotOwnedGetsNoTicket() {
        // No external storage is mounted: the download goes to internal storage.
        ContextCompat.getExternalFilesDirs(ctx.androidContext, null).filterNotNull()
            .forEach { ShadowEnvironment.setExternalStorageState(it, Environment.MEDIA_REMOVED) }
        val free = release("issue-df-1402")
        // Started with no request context and a null last argument; the status is polled below
        // instead of a listener being used.
        KCIssueRelease.requestContent(ctx, free, RequestContext.none(), null)
        awaitMain { KCIssueRelease.getStatus(free) == KCIssueRelease.Status.AVAILABLE }

        assertEquals(KCIssueRelease.Status.AVAILABLE, KCIssueRelease.getStatus(free))
        assertTrue(File(free.contentPath, "manifest.xml").isFile)
        // The content path lies under filesDir, which shows the download went to internal storage.
        assertTrue(free.contentPath!!.startsWith(ctx.androidContext.filesDir.path))
        assertTrue(File(free.contentPath, "product/issue.pdf").isFile)

        val notOwned = release("issue-df-1403")
        var error: KCBaseOperation.Error? = null
        // Run directly as an operation, with the release chosen by objectId, so its failure can be
        // caught through the listener.
        ctx.enqueueOperation(KCDownloadIssueReleaseOperation(ctx, RequestContext.none()).apply {
            releaseObjectId = notOwned.objectId
            setListener(object : KCBaseOperation.Listener<KCDownloadIssueReleaseOperation, KCDownloadIssueReleaseOperation.Response> {
                override fun onSuccess(operation: KCDownloadIssueReleaseOperation, response: KCDownloadIssueReleaseOperation.Response) {}
                override fun onFailure(operation: KCDownloadIssueReleaseOperation, e: KCBaseOperation.Error) { error = e }
            })
        })
        awaitMain { error != null }

        // The error code is the one the stub server returns for an issue not owned.
        assertEquals(-42302, error?.code)
        // The status may change only after the listener has run, so it is awaited on its own.
        awaitMain { KCIssueRelease.getStatus(notOwned) == KCIssueRelease.Status.PAUSED }
        assertEquals(KCIssueRelease.Status.PAUSED, KCIssueRelease.getStatus(notOwned))
    }
}
