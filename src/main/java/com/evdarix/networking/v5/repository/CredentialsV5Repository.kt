/*
 * Obtains, refreshes and stores OAuth-style tokens for a device and for a member, and builds the
 * login and logout URLs used around them. getDeviceToken and getMemberToken read stored
 * credentials through getAccessToken and fall back to fetchDeviceToken or refreshMemberToken, each
 * of which saves new credentials to the store before emitting the access token. For browser login,
 * generateState must be called first: it stores the value in temporaryState, and
 * getCredentialsFromUri consumes and clears it when checking the redirect. A 400 response while
 * refreshing the member token pushes true to logoutObserver.
 */
package com.evdarix.networking.v5.repository

import android.net.Uri

import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.dependencies.managers.device.IDateManager
import com.evdarix.networking.IApiConfiguration
import com.evdarix.networking.v5.api.service.AuthService
import com.evdarix.networking.v5.model.dao.auth.TokenCredentials
import com.evdarix.networking.v5.model.dto.auth.AuthDeviceRequest
import com.evdarix.networking.v5.model.dto.auth.AuthMemberLoginV5Request
import com.evdarix.networking.v5.model.dto.auth.AuthMemberRequest
import com.evdarix.networking.v5.model.dto.auth.AuthTokenRequest
import com.evdarix.networking.v5.model.dto.user.UserSsoLogoutRequest
import com.evdarix.networking.v5.model.error.InvalidStateError
import com.evdarix.networking.v5.model.error.NoStateError
import com.evdarix.networking.v5.store.ICredentialsStore

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observer
import io.reactivex.Single

import java.security.InvalidParameterException
import java.util.UUID

import retrofit2.HttpException

class CredentialsV5Repository(
    val apiConfiguration: IApiConfiguration,
    private val authService: AuthService,
    private val credentialsStore: ICredentialsStore,
    val dateManager: IDateManager,
    val logoutObserver: Observer<Boolean>,
    val kcContext: KCContext
) : ICredentialsRepository {

    /**
     * Holds the value from the last generateState call until one getCredentialsFromUri call reads
     * and clears it.
     */
    var temporaryState: String? = null

    override fun getLogoutUrl(): Single<String> {
        // If no member credentials are stored, getMemberToken completes empty, and flatMapSingle
        // then fails the Single with NoSuchElementException instead of calling logoutSso.
        return getMemberToken()
            .flatMapSingle { memberToken ->
                authService.logoutSso(
                    "Bearer $memberToken",
                    UserSsoLogoutRequest("${apiConfiguration.v5AuthRedirectUri()}/logout")
                ).map {
                    // A null url from the server is emitted as an empty string, so subscribers
                    // always receive a value.
                    it.url ?: ""
                }
            }
    }

    override fun getLoginUrl(forState: String): Single<String> {
        return authService.loginForUser(
            AuthMemberRequest(
                clientId = apiConfiguration.getClientId()!!,
                state = forState,
                memberDatabaseMid = apiConfiguration.getMemberDatabaseMid()!!,
                redirectUri = "${apiConfiguration.v5AuthRedirectUri()}/login"
            )
        ).map {
            it.url
        }
    }

    /**
     * With no stored member token the Completable just completes and no logout request is sent.
     */
    override fun logoutFromApi(): Completable =
        getMemberToken()
            .flatMapCompletable { token ->
                authService.logout(
                    "Bearer $token"
                )
            }

    override fun getDeviceToken(): Maybe<String> = getAccessToken(
        tokenCredentialsObs = credentialsStore.getTokenCredentialsForDevice(),
        refreshObs = fetchDeviceToken()
    )

    override fun getMemberToken(): Maybe<String> {
        return getAccessToken(
            tokenCredentialsObs = credentialsStore.getTokenCredentialsForMember(),
            refreshObs = refreshMemberToken()
        )
    }

    override fun fetchDeviceToken(): Maybe<String> {
        return authService.loginForDevice(
            AuthDeviceRequest(
                clientId = apiConfiguration.getClientId()!!,
                clientSecret = apiConfiguration.getClientSecret()!!,
                deviceId = kcContext.settings.getDeviceId(kcContext = kcContext) ?: "",
                memberDatabaseMid = apiConfiguration.getDeviceDatabaseMid()!!
            )
        )
            .flatMapMaybe {
                // refreshToken!! throws if the response has none; inside flatMapMaybe that becomes
                // an error on the returned Maybe and nothing is saved.
                val tokenCredentials = createCredentials(
                    accessToken = it.accessToken,
                    refreshToken = it.refreshToken!!,
                    expireIn = it.expiresIn
                )

                // The access token is emitted only after the device credentials are saved, so
                // later getDeviceToken calls can read them.
                return@flatMapMaybe credentialsStore
                    .saveTokenCredentialsForDevice(tokenCredentials = tokenCredentials)
                    .andThen(Maybe.just(tokenCredentials.accessToken))
            }
    }

    /**
     * A stored non-empty access token is returned as it is. With an empty access token, both
     * remaining branches lead to refreshObs: directly when dateManager does not report expiredAt
     * as after now, otherwise through the empty result and switchIfEmpty. Nothing stored also
     * falls through to refreshObs.
     */
    fun getAccessToken(
        tokenCredentialsObs: Maybe<TokenCredentials>,
        refreshObs: Maybe<String>
    ): Maybe<String> {
        return tokenCredentialsObs.flatMap { tokenCredentials: TokenCredentials ->
            when {
                tokenCredentials.accessToken.isNotEmpty() -> Maybe.just(tokenCredentials.accessToken)
                !dateManager.isAfterCurrentDate(tokenCredentials.expiredAt) -> refreshObs
                else -> Maybe.empty()
            }
        }.switchIfEmpty(refreshObs)
    }

    override fun refreshMemberToken(): Maybe<String> {
        // Needs stored member credentials for their refresh token; with none the chain completes
        // empty and no request is made.
        return credentialsStore.getTokenCredentialsForMember().flatMap { currentCredentials ->
            val clientId = apiConfiguration.getClientId()!!
            return@flatMap authService.refreshToken(
                AuthTokenRequest(
                    clientId = clientId,
                    refreshToken = currentCredentials.refreshToken
                )
            ).toMaybe()
                .flatMap { refreshedCredentials ->

                    val newCredentials = createCredentials(
                        accessToken = refreshedCredentials.accessToken,
                        // keep the previous refresh token when the response has none
                        refreshToken = refreshedCredentials.refreshToken ?: currentCredentials.refreshToken,
                        expireIn = refreshedCredentials.expiresIn
                    )

                    // Saving before emitting keeps the store and the returned token in step.
                    return@flatMap saveCredentialsForMember(newCredentials)
                        .andThen(Maybe.just(newCredentials.accessToken))
                }
        }.doOnError { error ->
            if (isLogoutError(error)) {
                // log out because token is not valid
                logoutObserver.onNext(true)
            }
        }
    }

    /**
     * Only HTTP 400 counts; other codes and network errors still propagate from refreshMemberToken
     * without a logout signal.
     */
    fun isLogoutError(error: Throwable): Boolean {
        return (error is HttpException && error.code() == 400) // Bad request
    }

    override fun getCredentialsFromUri(uri: Uri?): Single<TokenCredentials> {
        // Throwables raised inside Single.create, such as NumberFormatException from a non-numeric
        // expires_in, are delivered to onError.
        return Single.create { emitter ->
            val state = temporaryState
            // Cleared before any check so a state can be matched at most once, even when this call
            // fails.
            temporaryState = null
            if (state == null) {
                emitter.onError(NoStateError())
                return@create
            }

            if (uri == null) {
                emitter.onError(NullPointerException())
                return@create
            }
            // convert fragment to query to ease access to parameters
            val newUri = Uri.parse(uri.scheme + "://" + uri.host + "?" + uri.fragment)

            val accessToken = newUri.getQueryParameter("access_token")
            val refreshToken = newUri.getQueryParameter("refresh_token")
            val expireIn = newUri.getQueryParameter("expires_in")?.toLong()
            val uriState = newUri.getQueryParameter("state")

            // Missing parameters are reported as InvalidParameterException before the state is
            // compared, so an incomplete URI never yields InvalidStateError.
            if (
                accessToken.isNullOrEmpty().not() &&
                refreshToken.isNullOrEmpty().not() &&
                expireIn != null
            ) {
                // A redirect whose state differs from the one from generateState is rejected even
                // when its tokens are complete.
                if (uriState != state) {
                    emitter.onError(InvalidStateError())
                    return@create
                }

                // These credentials are only emitted, not stored; the caller decides whether to
                // pass them to saveCredentialsForMember.
                emitter.onSuccess(
                    createCredentials(
                        accessToken = accessToken!!,
                        refreshToken = refreshToken!!,
                        expireIn = expireIn
                    )
                )
            } else {
                emitter.onError(InvalidParameterException())
            }
        }
    }

    override fun loginMemberV5(login: String, password: String, state: String): Completable {
        return authService.loginUser(
            AuthMemberLoginV5Request(
                clientId = apiConfiguration.getClientId()!!,
                login = login,
                password = password,
                state = state,
                redirectUri = "${apiConfiguration.v5LoginRedirectUri()}",
                memberDatabaseMid = apiConfiguration.getMemberDatabaseMid()!!
            )
        )
    }

    override fun saveCredentialsForMember(tokenCredentials: TokenCredentials): Completable {
        return credentialsStore.saveTokenCredentialsForMember(tokenCredentials = tokenCredentials)
    }

    override fun deleteCredentialsForMember(): Completable {
        return credentialsStore.deleteCredentialsForMember()
    }

    override fun generateState(): String {
        // The new UUID is both returned for the login request and kept for the later redirect
        // check, replacing any earlier pending state.
        return UUID.randomUUID().toString().also {
            temporaryState = it
        }
    }

    /**
     * expiredAt is computed from the current date at the moment of the call, so expireIn is
     * counted from when the response is processed, not when it was issued.
     */
    private fun createCredentials(accessToken: String, refreshToken: String, expireIn: Long): TokenCredentials {
        return TokenCredentials(
            accessToken = accessToken,
            refreshToken = refreshToken,
            expiredAt = dateManager.addDeltaToCurrentDate(expireIn = expireIn)
        )
    }
}
