/*
 * Tokens held by the app, with an absolute expiry date.
 */
package com.evdarix.networking.v5.model.dao.auth

import java.util.Date

data class TokenCredentials(
    val accessToken: String,
    val refreshToken: String,
    val expiredAt: Date
)
