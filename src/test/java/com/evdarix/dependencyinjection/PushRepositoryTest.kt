/*
 * Sends a push token through PushRepository to the local backend and checks the default shared
 * preferences afterwards.
 */
package com.evdarix.dependencyinjection

import androidx.preference.PreferenceManager
import com.evdarix.dependencyinjection.repository.token.PushRepository
import com.evdarix.lib.mlkc.context.KCContext
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PushRepositoryTest {
    private val backend = Backend()

    @After
    fun stop() = backend.server.stop()

    @Test
    fun aRegisteredTokenIsRememberedAsSent() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        PushRepository(backend.conf, KCContext(app), prefs).sendPushToken(false, "push-token-1")
        // The token may be written after sendPushToken returns, so the test polls for up to 10 s
        // for it before reading the sent flag.
        assertTrue(backend.await { prefs.getString(PushRepository.PUSH_TOKEN, null) == "push-token-1" })
        assertTrue(prefs.getBoolean(PushRepository.SENT_TOKEN_TO_SERVER, false))
    }
}
