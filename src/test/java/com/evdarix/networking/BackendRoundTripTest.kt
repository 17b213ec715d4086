/*
 * Runs the v4 and v5 networking clients against the local server that Backend provides, with its
 * matching configuration, and stops that server after each test. The v4 test sends a JSON-RPC
 * style authenticate request twice, once with the right password and once with a wrong one. The v5
 * test logs in, and reads the refresh token from the redirect's fragment. It then calls users/me
 * with a credentials repository whose member token the server rejects. That makes the client
 * refresh the token and retry.
 */
package com.evdarix.networking

import android.net.Uri
import com.evdarix.lib.mlkc.config.IAppInfoConfiguration
import com.evdarix.networking.v4.api.client.APIV4RestClient
import com.evdarix.networking.v4.createAuthParam
import com.evdarix.networking.v4.model.dto.auth.AuthenticateMemberV4Params
import com.evdarix.networking.v4.model.dto.base.NetworkErrorResponseV4
import com.evdarix.networking.v4.model.dto.base.RequestParamsV4
import com.evdarix.networking.v4.model.dto.member.AuthenticateMemberResponseV4
import com.evdarix.networking.v4.model.dto.member.MemberSyncV4Params
import com.evdarix.networking.v5.api.client.ApiV5RestClient
import com.evdarix.networking.v5.api.client.AuthV5RestClient
import com.evdarix.networking.v5.model.dao.auth.TokenCredentials
import com.evdarix.networking.v5.model.dto.auth.AuthMemberLoginV5Request
import com.evdarix.networking.v5.model.dto.auth.AuthTokenRequest
import com.evdarix.networking.v5.repository.ICredentialsRepository
import com.google.gson.Gson
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import com.evdarix.dependencyinjection.Backend

@RunWith(RobolectricTestRunner::class)
class BackendRoundTripTest {
    private val backend = Backend()
    private val server = backend.server
    private val conf = backend.conf
    /**
     * isDebug is false for both REST clients built below.
     */
    private val appInfo = object : IAppInfoConfiguration {
        override fun isDebug() = false
    }

    @After
    fun stop() = server.stop()

    /**
     * Builds the request envelope (method, id, params) around the member's login and password and
     * blocks for the answer.
     */
    private fun authenticate(password: String) = APIV4RestClient.authenticateMember(
        RequestParamsV4(
            method = "authenticate",
            id = "req-1",
            params = AuthenticateMemberV4Params(
                createAuthParam(conf), conf.kioskPointOfSaleMid, conf.memberDatabaseMid,
                MemberSyncV4Params(MemberSyncV4Params.Params("claire.martin@example.org", password))
            )
        )
    ).blockingGet()

    @Test
    fun v4AuthenticateAnswersTheMemberOrTheLogoutErrorCode() {
        // On success the member arrives in result.value and must be cast to its response type.
        val member = authenticate("Abonnee-2026").result?.value as AuthenticateMemberResponseV4
        assertEquals("mbr-1001", member.mid)
        assertTrue(member.info!!.contains("Claire"))

        // A wrong password gives no result; the answer's error carries this code instead.
        assertEquals(-42211, (authenticate("wrong").error as NetworkErrorResponseV4).errorCode)
    }

    @Test
    fun v5MemberLoginThenUsersMeRefreshesARejectedToken() {
        val authService = AuthV5RestClient(Gson(), appInfo, conf).authenticateService
        // The login answers with a redirect; here it arrives as an HttpException whose response
        // keeps the Location header.
        val redirect = authService.loginUser(
            AuthMemberLoginV5Request(
                conf.clientId, "claire.martin@example.org", "Abonnee-2026", "state-1",
                conf.v5LoginRedirectUri(), conf.memberDatabaseMid
            )
        ).blockingGet() as HttpException
        val fragment = Uri.parse("x://x?" + Uri.parse(redirect.response()!!.headers()["location"]).fragment)
        // The state sent with the login must come back unchanged in the redirect.
        assertEquals("state-1", fragment.getQueryParameter("state"))
        val refreshToken = fragment.getQueryParameter("refresh_token")!!

        // The interceptor signs with a token the server does not know; on the 401 the
        // authenticator signs again with a refreshed one.
        val credentials = object : ICredentialsRepository {
            // The server does not know this token, so the first users/me call gets a 401.
            override fun getMemberToken(): Maybe<String> = Maybe.just("unknown-token")
            // Exchanges the refresh token from the login for a new access token; its value is what
            // the retried request signs with.
            override fun refreshMemberToken(): Maybe<String> =
                authService.refreshToken(AuthTokenRequest(conf.clientId, refreshToken)).map { it.accessToken }.toMaybe()
            // No device token, so only the member token is involved.
            override fun getDeviceToken(): Maybe<String> = Maybe.empty()
            override fun fetchDeviceToken(): Maybe<String> = Maybe.empty()
            // Any of these throws if called, so the call below succeeds only if it never reaches
            // them.
            override fun getLogoutUrl(): Single<String> = throw UnsupportedOperationException()
            override fun getLoginUrl(forState: String): Single<String> = throw UnsupportedOperationException()
            override fun logoutFromApi(): Completable = throw UnsupportedOperationException()
            override fun getCredentialsFromUri(uri: Uri?): Single<TokenCredentials> = throw UnsupportedOperationException()
            override fun loginMemberV5(login: String, password: String, state: String): Completable = throw UnsupportedOperationException()
            override fun saveCredentialsForMember(tokenCredentials: TokenCredentials): Completable = throw UnsupportedOperationException()
            override fun deleteCredentialsForMember(): Completable = throw UnsupportedOperationException()
            override fun generateState(): String = throw UnsupportedOperationException()
        }
        // Blocks through the whole exchange: the rejected call, the refresh and the retried
        // request.
        val user = ApiV5RestClient(Gson(), appInfo, conf, credentials).memberService.getUserInformation().blockingGet()
        assertEquals("mbr-1001", user.id)
        assertTrue(user.extra!!.contains("Claire"))
    }
}
