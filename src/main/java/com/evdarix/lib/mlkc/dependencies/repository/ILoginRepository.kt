package com.evdarix.lib.mlkc.dependencies.repository

import io.reactivex.Completable
import io.reactivex.Single

/**
 * The member's session: whether it is still valid, logging out, and logging out by itself when
 * the session is revoked.
 */
interface ILoginRepository : IRepository {
    fun isMemberConnectionValid(): Single<Boolean>

    fun logout(): Completable

    fun observeOnAutoLogout(): Completable
}
