package com.evdarix.networking.v5.model.dto

/**
 * Which token signs a request, given as its Retrofit @Tag.
 */
enum class TokenType {
    MEMBER,
    DEVICE
}
