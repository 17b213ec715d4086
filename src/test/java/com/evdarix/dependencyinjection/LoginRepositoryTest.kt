/*
 * Signs a member in through the V5 password flow against the local backend, then checks rights
 * storage and logout. storedRights reads every KCRight in Realm and returns their mids sorted, so
 * both tests compare against plain lists.
 */
package com.evdarix.dependencyinjection

import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCRight
import com.evdarix.lib.mlkc.model.authentication.LoginMethod
import com.evdarix.lib.mlkc.utilities.Utils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginRepositoryTest {
    private val backend = Backend()
    private val dependencies = backend.dependencies(LoginMethod.LOGIN_PASSWORD_V5)

    @After
    fun stop() = backend.server.stop()

    private fun storedRights() = Utils.getRealmInstance().where(KCRight::class.java).findAll().map { it.mid }.sorted()

    @Test
    fun rightsV5RefreshStoresTheMembersRights() {
        backend.loginV5(dependencies, "claire.martin@example.org", "Abonnee-2026")
        var result: Result<Unit>? = null
        // The callback must have run by the time refreshRights returns; otherwise result!! fails
        // the test.
        dependencies.rightsRepository.refreshRights { result = it }
        assertTrue(result!!.isSuccess)
        assertEquals(listOf("right-5001", "right-5003"), storedRights())
    }

    @Test
    fun logoutForgetsTheMemberItsTokensAndItsRights() {
        backend.loginV5(dependencies, "claire.martin@example.org", "Abonnee-2026")
        // Rights are fetched first so that logout is tested against stored rights.
        dependencies.rightsRepository.refreshRights()
        assertEquals("mbr-1001", dependencies.memberStore.getConnectedMember().blockingGet()!!.mid)

        // After logout, the member, the stored tokens and every right must be gone. No issue that
        // is not free may keep hasRight; free issues are left out of the last check.
        dependencies.loginRepository.logout().blockingAwait()

        assertNull(dependencies.memberStore.getConnectedMember().blockingGet())
        assertNull(dependencies.credentialsStore.getTokenCredentialsForMember().blockingGet())
        assertEquals(listOf<String>(), storedRights())
        assertEquals(0L, Utils.getRealmInstance().where(KCIssue::class.java).equalTo("hasRight", true).equalTo("isFree", false).count())
    }
}
