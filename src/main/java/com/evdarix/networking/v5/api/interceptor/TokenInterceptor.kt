package com.evdarix.networking.v5.api.interceptor

import com.evdarix.networking.v5.model.dto.TokenType
import com.evdarix.networking.v5.repository.ICredentialsRepository
import com.evdarix.networking.v5.utils.getTokenType
import com.evdarix.networking.v5.utils.signedRequest
import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import java.io.IOException

/**
 * This interceptor signs each request with the stored member or device token, depending on the request's token type.
 * When no token is available, a 501 response is returned instead.
 */
internal class TokenInterceptor(
    private val credentialsRepository: ICredentialsRepository
) : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Only reads stored tokens; nothing is fetched or refreshed here, and errors fall back to
        // the empty default.
        val accessToken = when (request.getTokenType()) {
            TokenType.MEMBER -> credentialsRepository.getMemberToken().onErrorComplete().blockingGet("")
            TokenType.DEVICE -> credentialsRepository.getDeviceToken().onErrorComplete().blockingGet("")
            else -> ""
        }

        if (accessToken!!.isNotEmpty()) {
            return chain.proceed(request.signedRequest(accessToken))
        }

        // With no token, no network call is made and the caller gets this local 501 response for
        // the original request.
        return Response.Builder()
            .code(501)
            .body("".toResponseBody())
            .protocol(Protocol.HTTP_2)
            .message("No access token")
            .request(chain.request())
            .build()
    }
}
