package com.evdarix.networking.v5.api.interceptor

import android.util.Log
import com.evdarix.networking.v5.model.dto.TokenType
import com.evdarix.networking.v5.repository.ICredentialsRepository
import com.evdarix.networking.v5.utils.getTokenType
import com.evdarix.networking.v5.utils.signedRequest
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * This authenticator is called when the server rejects a request and will try to sign it again based on the executed request.
 * Device token will be fetched and member token will be refreshed.
 */
internal class TokenAuthenticator(
    private val credentialsRepository: ICredentialsRepository
) : Authenticator {
    override fun authenticate(route: Route?, response: Response): Request? {
        return response.resignRequest()
    }

    fun Response.resignRequest(): Request? {
        val accessToken: String?

        try {
            // Device requests fetch a new device token and member requests refresh the member
            // token; other types get no retry.
            accessToken = when (request.getTokenType()) {
                // Errors complete empty, so blockingGet returns the empty default and the request
                // is not retried.
                TokenType.DEVICE -> credentialsRepository.fetchDeviceToken().onErrorComplete().blockingGet("")
                TokenType.MEMBER -> credentialsRepository.refreshMemberToken().onErrorComplete().blockingGet("")
                else -> {
                    ""
                }
            }

            // Returning null tells OkHttp to stop and hand the rejected response back to the
            // caller.
            return when {
                accessToken!!.isNotEmpty() -> request.signedRequest(accessToken)
                else -> null
            }
        } catch (t: Throwable) {
            // Any failure is logged and turned into null rather than thrown out of the
            // authenticator.
            Log.e("TokenAuthenticator", "Failed to re-sign request with error: ${t.message}")
        }
        return null
    }
}
