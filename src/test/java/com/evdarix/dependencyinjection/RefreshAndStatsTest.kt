/*
 * Covers two paths against the local backend: sending a batch of stats tags and running the
 * background refresh loop after a V5 sign-in.
 */
package com.evdarix.dependencyinjection

import com.evdarix.domain.stats.SendStatsUseCase
import com.evdarix.lib.mlkc.dependencies.repository.stats.StatsTags
import com.evdarix.lib.mlkc.model.KCTitle
import com.evdarix.lib.mlkc.model.authentication.LoginMethod
import com.evdarix.lib.mlkc.utilities.Utils
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RefreshAndStatsTest {
    private val backend = Backend()
    private val dependencies = backend.dependencies(LoginMethod.LOGIN_PASSWORD_V5)

    @After
    fun stop() = backend.server.stop()

    @Test
    fun statsAreAcceptedOnlyWithAStatId() {
        val response = runBlocking {
            // The first tag has an action and an issue id; the second has only a timestamp. The
            // response holds one boolean per tag in the same order, which gives true then false.
            SendStatsUseCase().sendStats(
                listOf(StatsTags("2026-12-15 10:00:00", "open_issue", "issue-df-1405", null, null), StatsTags("2026-12-15 10:00:01", null, null, null, null)),
                true, backend.conf, dependencies.kcContext
            )
        }
        assertEquals(listOf(true, false), response.result!!.value)
    }

    @Test
    fun theRefreshLoopRefreshesTheCatalogAndTheRights() {
        backend.loginV5(dependencies, "claire.martin@example.org", "Abonnee-2026")
        // The loop runs in the background, so the test polls Realm for two titles and the rights
        // store for two rights, each poll with its own 10 s limit.
        dependencies.refreshRepository.start()
        assertTrue(backend.await { Utils.getRealmInstance().where(KCTitle::class.java).count() == 2L })
        assertTrue(backend.await { dependencies.rightsStore.getRights().blockingGet().size == 2 })
        dependencies.refreshRepository.stop()
    }
}
