package com.evdarix.networking.v5.api.service

import com.evdarix.networking.v5.model.dto.auth.AuthDeviceRequest
import com.evdarix.networking.v5.model.dto.auth.AuthMemberLoginV5Request
import com.evdarix.networking.v5.model.dto.auth.AuthMemberRequest
import com.evdarix.networking.v5.model.dto.auth.AuthMemberResponse
import com.evdarix.networking.v5.model.dto.auth.AuthTokenRequest
import com.evdarix.networking.v5.model.dto.auth.AuthTokenResponse
import com.evdarix.networking.v5.model.dto.user.UserSsoLogoutRequest
import com.evdarix.networking.v5.model.dto.user.UserSsoLogoutResponse
import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * The V5 auth server. Its calls are not signed by the token interceptor: the member ones carry
 * their Authorization header.
 */
interface AuthService {
    @POST("oauth2/token/device")
    fun loginForDevice(@Body request: AuthDeviceRequest): Single<AuthTokenResponse>

    /** An HTTP 400 means the refresh token is no longer valid. */
    @POST("oauth2/token/refresh")
    fun refreshToken(@Body request: AuthTokenRequest): Single<AuthTokenResponse>

    /** The url of the SSO login page. */
    @POST("oauth2/authorize")
    fun loginForUser(@Body request: AuthMemberRequest): Single<AuthMemberResponse>

    /** Answered by a 302 whose location carries the tokens, which Retrofit gives as an HttpException. */
    @POST("oauth2/login")
    fun loginUser(@Body request: AuthMemberLoginV5Request): Completable

    /** The url of the SSO logout page. */
    @POST("oauth2/logout/sso")
    fun logoutSso(
        @Header("Authorization") authorization: String,
        @Body request: UserSsoLogoutRequest
    ): Single<UserSsoLogoutResponse>

    @POST("oauth2/logout")
    fun logout(@Header("Authorization") authorization: String): Completable
}
