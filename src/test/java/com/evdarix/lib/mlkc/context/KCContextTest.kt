/*
 * Exercises KCContext under Robolectric in three ways. A status written in a Realm transaction on
 * the background handler reaches an added ContextListener once the main looper runs. Refreshing
 * calls the InvalidateContentListener only for what was invalidated since the last refresh. The
 * background worker goes on to later posts after one of them throws. Each test builds its own
 * KCContext over the test application, and listener callbacks only run when the test idles the
 * main looper by hand.
 */
package com.evdarix.lib.mlkc.context

import android.os.Looper
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.general.KCRealm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class KCContextTest {

    @Test
    fun issueStatusWrittenOnTheBackgroundWorkerReachesListenersAfterTheCommit() {
        // Pending status changes are global: contexts of earlier tests must not drain them.
        Utils.getRealmInstance().removeAllChangeListeners()
        val ctx = KCContext(RuntimeEnvironment.getApplication())
        val heard = mutableListOf<Pair<String?, KCIssue.Status>>()
        ctx.addListener(object : KCIssue.ContextListener {
            override fun contextDidChangeStatusOfIssue(issue: KCIssue, status: KCIssue.Status) {
                heard.add(issue.mid to status)
            }
        })

        // The latch lets the test thread wait for the background commit, because idling the main
        // looper before it would find no change to deliver.
        val written = CountDownLatch(1)
        ctx.backgroundHandler.post {
            val realm = Utils.getRealmInstance()
            realm.beginTransaction()
            val issue = KCRealm.createWithObjectId(realm, KCIssue::class.java)
            issue.mid = "issue-1"
            KCIssue.setStatus(issue, KCIssue.Status.PURCHASABLE)
            realm.commitTransaction()
            written.countDown()
        }
        // On timeout await just returns false, and the assertion below then fails with an empty
        // list.
        written.await(10, TimeUnit.SECONDS)
        // Listener callbacks are posted to the main looper, which Robolectric runs only when it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf<Pair<String?, KCIssue.Status>>("issue-1" to KCIssue.Status.PURCHASABLE), heard)
    }

    @Test
    fun refreshReachesTheRefreshListenerOnlyForWhatWasInvalidated() {
        val ctx = KCContext(RuntimeEnvironment.getApplication())
        val calls = mutableListOf<String>()
        ctx.refreshListener = object : KCContext.InvalidateContentListener {
            override fun invalidateDeviceToken(then: () -> Unit) { calls.add("token"); then() }
            override fun invalidateMainMember() { calls.add("member") }
            override fun invalidateRights() { calls.add("rights") }
        }

        // Nothing is invalidated yet, so this first refresh must call no listener method.
        ctx.refreshInvalidatedContents()
        // The listener here overrides no terms method, so this invalidation leaves calls
        // unchanged.
        ctx.invalidateTerms()
        ctx.invalidateRights()
        ctx.refreshInvalidatedContents()
        // The second refresh finds nothing left invalidated, so rights are heard once, not twice.
        ctx.refreshInvalidatedContents()
        // This reaches the listener at once, without a refresh, and the listener runs the given
        // callback after recording token.
        ctx.invalidateDeviceToken { calls.add("then") }

        assertEquals(listOf("rights", "token", "then"), calls)
    }

    @Test
    fun anExceptionOnTheBackgroundWorkerLeavesItToTheNextWork() {
        val ctx = KCContext(RuntimeEnvironment.getApplication())
        val next = CountDownLatch(1)
        // If the throw stopped the worker, the second post would never run and await would return
        // false after ten seconds.
        ctx.backgroundHandler.post { throw IllegalStateException("storage state unknown") }
        ctx.backgroundHandler.post { next.countDown() }
        assertTrue(next.await(10, TimeUnit.SECONDS))
    }
}
