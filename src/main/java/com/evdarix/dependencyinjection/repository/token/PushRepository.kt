/*
 * Sends a push token to the server through SendPushTokenUseCase, skipping the call when
 * SharedPreferences already holds the same token. Only after a response without an error does it
 * store the token and a sent flag, so that the next call with that token returns early.
 */
package com.evdarix.dependencyinjection.repository.token

import android.content.SharedPreferences
import androidx.core.content.edit
import com.evdarix.domain.push.SendPushTokenUseCase
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.dependencies.repository.token.IPushRepository
import com.evdarix.lib.mlkc.utilities.runOnBGThread
import com.evdarix.networking.IApiConfiguration
import kotlinx.coroutines.runBlocking

class PushRepository(
    private val apiConfiguration : IApiConfiguration,
    private val kcContext: KCContext,
    private val sharedPreferences: SharedPreferences
) : IPushRepository {

    /**
     * Key names for the SharedPreferences entries this class writes; PUSH_TOKEN is also read back
     * for the duplicate check.
     */
    companion object {
        const val PUSH_TOKEN = "pushToken"
        const val SENT_TOKEN_TO_SERVER = "sentTokenToServer"
    }

    override fun sendPushToken(sandbox: Boolean, token: String) {
        // Skip if this token was already sent successfully
        val sentToken = sharedPreferences.getString(PUSH_TOKEN, null)
        // When nothing is stored yet the getString result is null and never equals the non-null
        // token, so the first send always proceeds. The sandbox flag plays no part in this check.
        if (sentToken == token) {
            return
        }

        runOnBGThread{
            runBlocking {

                val response = SendPushTokenUseCase().sendToken(
                    sandbox = sandbox,
                    token = token,
                    apiConfiguration = apiConfiguration,
                    kcContext = kcContext
                )

                // A failed response stores nothing, so a later call with the same token tries
                // again; the edit block writes both keys in one batch.
                if (response.error == null) {
                    sharedPreferences.edit {
                        putBoolean(SENT_TOKEN_TO_SERVER, true)
                        putString(PUSH_TOKEN, token)
                    }
                }
            }
        }
    }
}
