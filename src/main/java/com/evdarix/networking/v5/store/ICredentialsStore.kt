/*
 * Two independent slots, device and member, each holding at most one TokenCredentials. Saving
 * replaces the slot's value, and deleting empties only that slot.
 */
package com.evdarix.networking.v5.store

import com.evdarix.networking.v5.model.dao.auth.TokenCredentials
import io.reactivex.Completable
import io.reactivex.Maybe

/**
 * Stored V5 credentials; the getters complete empty when nothing is stored.
 */
interface ICredentialsStore {
    fun getTokenCredentialsForDevice(): Maybe<TokenCredentials>
    fun getTokenCredentialsForMember(): Maybe<TokenCredentials>
    fun saveTokenCredentialsForDevice(tokenCredentials: TokenCredentials): Completable
    fun saveTokenCredentialsForMember(tokenCredentials: TokenCredentials): Completable
    /**
     * Completable, so callers can chain a delete before a new save.
     */
    fun deleteCredentialsForDevice(): Completable
    fun deleteCredentialsForMember(): Completable
}
