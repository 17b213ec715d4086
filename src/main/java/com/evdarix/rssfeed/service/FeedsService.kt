package com.evdarix.rssfeed.service

import com.evdarix.networking.v5.model.dto.TokenType
import com.evdarix.rssfeed.operations.models.Categories
import com.evdarix.rssfeed.operations.models.HasAccessOnFeed
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Tag

/**
 * The feeds of the V5 api: the categories, a page of a feed and one article (Atom XML, parsed by
 * the caller), and whether the signed-in member may read the full articles.
 */
interface FeedsService {
    @GET("feeds")
    suspend fun getFeeds(@Tag tokenType: TokenType): Categories

    @GET("feeds/{id}")
    suspend fun getFeed(@Path("id") id: String, @Query("page") page: String, @Tag tokenType: TokenType): String

    @GET("feeds/articles/{id}")
    suspend fun getArticle(@Path("id") id: String, @Tag tokenType: TokenType): String

    @GET("feeds/me")
    suspend fun getMyFeed(@Tag tokenType: TokenType): HasAccessOnFeed
}
