/*
 * Member endpoints. Each call carries a TokenType through Retrofit's @Tag, where
 * Request.getTokenType reads it back to pick the signing token.
 */
package com.evdarix.networking.v5.api.service

import com.evdarix.networking.v5.model.dto.TokenType
import com.evdarix.networking.v5.model.dto.user.UserInformationResponse
import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Tag

interface MemberService {
    /** Asks the server to refresh the member from its member database. */
    @POST("users/me/synchronize")
    fun synchronizeUser(@Tag tokenType: TokenType = TokenType.MEMBER): Completable

    /**
     * The reply is parsed by Gson into UserInformationResponse.
     */
    @GET("users/me")
    fun getUserInformation(@Tag tokenType: TokenType = TokenType.MEMBER): Single<UserInformationResponse>
}
