/*
 * Uses the V4 password login, where signIn stores the connected member and a password locally
 * instead of going through a redirect. One test expects a member refresh to log out a member whose
 * stored password is wrong. The other loads the catalog, refreshes rights, and checks which issues
 * outside preview gained hasRight.
 */
package com.evdarix.dependencyinjection

import com.evdarix.dependencyinjection.repository.catalog.CatalogRepository
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.authentication.LoginMethod
import com.evdarix.lib.mlkc.utilities.Utils
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class V4RepositoriesTest {
    private val backend = Backend()
    private val dependencies = backend.dependencies(LoginMethod.LOGIN_PASSWORD_V4)

    @After
    fun stop() = backend.server.stop()

    private fun signIn(password: String) = dependencies.memberStore.saveConnectedMember(
        "claire.martin@example.org", password, "mbr-1001", null, RuntimeEnvironment.getApplication()
    ).blockingAwait()

    @Test
    fun memberRefreshLogsOutAMemberWhosePasswordNoLongerMatches() {
        signIn("an-old-password")
        dependencies.memberStore.deleteLastUpdateAt()
        var result: Result<Unit>? = null
        dependencies.memberRepository.refreshMember { result = it }
        // A password that no longer matches is not an error: the refresh succeeds, and its effect
        // is that no member remains.
        assertTrue(result!!.isSuccess)
        assertNull(dependencies.memberStore.getConnectedMember().blockingGet())
    }

    @Test
    fun rightsRefreshMarksTheIssuesTheMembersRightsCover() {
        // The catalog is loaded first so the issues exist when the rights refresh marks them.
        runBlocking { CatalogRepository(backend.conf, dependencies.kcContext).fetchCatalog() }
        signIn("Abonnee-2026")
        var result: Result<Unit>? = null
        dependencies.rightsRepository.refreshRights { result = it }
        assertTrue(result!!.isSuccess)
        val withRight = Utils.getRealmInstance().where(KCIssue::class.java).equalTo("hasRight", true)
            .equalTo("isPreview", false).findAll().map { it.mid }.sorted()
        // The free issue is covered for everyone.
        assertEquals(listOf("issue-df-1402", "issue-df-1404", "issue-df-1405", "issue-dfhs-41"), withRight)
    }
}
