/*
 * Maps TokenCredentials to a private JSON shape and back, under one preference key per slot. The
 * public methods only choose the key; read, write and delete do the work. Each is wrapped in
 * fromCallable or fromAction, so the preferences are untouched until subscription and the work
 * runs on the subscribing thread.
 */
package com.evdarix.networking.v5.store

import android.content.SharedPreferences
import com.evdarix.networking.v5.model.dao.auth.TokenCredentials
import com.google.gson.Gson
import io.reactivex.Completable
import io.reactivex.Maybe
import java.util.Date

/**
 * Keeps each credentials as JSON in the shared preferences, the expiry as epoch milliseconds.
 */
class CredentialsStore(
    private val gson: Gson,
    private val sharedPreferences: SharedPreferences
) : ICredentialsStore {

    /**
     * Gson reads and writes this shape; its field names are the stored JSON keys, so renaming one
     * breaks reading entries written earlier.
     */
    private data class StoredCredentials(val accessToken: String, val refreshToken: String, val expiredAt: Long)

    override fun getTokenCredentialsForDevice(): Maybe<TokenCredentials> = read(KEY_DEVICE)

    override fun getTokenCredentialsForMember(): Maybe<TokenCredentials> = read(KEY_MEMBER)

    override fun saveTokenCredentialsForDevice(tokenCredentials: TokenCredentials): Completable =
        write(KEY_DEVICE, tokenCredentials)

    override fun saveTokenCredentialsForMember(tokenCredentials: TokenCredentials): Completable =
        write(KEY_MEMBER, tokenCredentials)

    override fun deleteCredentialsForDevice(): Completable = delete(KEY_DEVICE)

    override fun deleteCredentialsForMember(): Completable = delete(KEY_MEMBER)

    /**
     * A missing key yields null, which completes the Maybe empty; text Gson cannot parse ends it
     * with an error instead.
     */
    private fun read(key: String): Maybe<TokenCredentials> = Maybe.fromCallable {
        sharedPreferences.getString(key, null)
            ?.let { gson.fromJson(it, StoredCredentials::class.java) }
            ?.let { TokenCredentials(it.accessToken, it.refreshToken, Date(it.expiredAt)) }
    }

    private fun write(key: String, credentials: TokenCredentials): Completable = Completable.fromAction {
        // Example: an expiredAt of Date(90000) is stored as 90000 and read back as Date(90000).
        val stored = StoredCredentials(credentials.accessToken, credentials.refreshToken, credentials.expiredAt.time)
        // commit, not apply, so the value is written before the Completable completes.
        sharedPreferences.edit().putString(key, gson.toJson(stored)).commit()
    }

    private fun delete(key: String): Completable = Completable.fromAction {
        // Removing a key that is absent still completes normally.
        sharedPreferences.edit().remove(key).commit()
    }

    /**
     * With two distinct keys, saving or deleting device credentials never touches the member's,
     * and the reverse.
     */
    companion object {
        private const val KEY_DEVICE = "v5_credentials_device"
        private const val KEY_MEMBER = "v5_credentials_member"
    }
}
