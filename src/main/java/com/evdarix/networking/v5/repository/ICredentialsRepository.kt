/*
 * Declares the V5 login calls by their Rx types: Single for values that must arrive or fail (login
 * and logout urls, credentials read from a redirect), Maybe for tokens that may be absent, and
 * Completable for login, logout and storage.
 */
package com.evdarix.networking.v5.repository

import android.net.Uri
import com.evdarix.networking.v5.model.dao.auth.TokenCredentials
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single

/**
 * V5 tokens of the device and the member, and the member's login and logout flows.
 */
interface ICredentialsRepository {
    fun getLogoutUrl(): Single<String>
    fun getLoginUrl(forState: String): Single<String>
    fun logoutFromApi(): Completable
    fun getDeviceToken(): Maybe<String>
    fun getMemberToken(): Maybe<String>
    fun fetchDeviceToken(): Maybe<String>
    fun refreshMemberToken(): Maybe<String>
    /**
     * The Uri is nullable, so callers may pass a missing redirect straight through and get a
     * failed Single.
     */
    fun getCredentialsFromUri(uri: Uri?): Single<TokenCredentials>
    fun loginMemberV5(login: String, password: String, state: String): Completable
    fun saveCredentialsForMember(tokenCredentials: TokenCredentials): Completable
    fun deleteCredentialsForMember(): Completable
    /**
     * The only synchronous member; its String matches the state parameter of getLoginUrl and
     * loginMemberV5.
     */
    fun generateState(): String
}
