package com.evdarix.networking.v5.utils

import com.evdarix.networking.v5.model.dto.TokenType
import okhttp3.Request

/**
 * The token type given as the request's @Tag; an untagged request is a member one.
 */
fun Request.getTokenType(): TokenType = tag(TokenType::class.java) ?: TokenType.MEMBER

fun Request.signedRequest(accessToken: String): Request =
    newBuilder()
        .header("Authorization", "Bearer $accessToken")
        .build()
