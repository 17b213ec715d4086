/*
 * Retrofit endpoints for the current user's rights: one fetches them, tagging the request with a
 * token type that defaults to member, the other triggers synchronization.
 */
package com.evdarix.networking.v5.api.service

import com.evdarix.networking.v5.model.dto.TokenType
import com.evdarix.networking.v5.model.dto.rights.RightsResponse
import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Tag

interface RightsService {
    @GET("users/me/rights")
    fun getRights(@Tag tokenType: TokenType = TokenType.MEMBER): Single<RightsResponse>

    @GET("users/me/rights/synchronize")
    fun synchronizeRights(): Completable
}
