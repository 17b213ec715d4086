package com.evdarix.lib.mlkc.model.authentication

/**
 * The V4 methods sign in through the JSON-RPC API, the V5 ones get OAuth2 tokens (OAUTH2_V5 in a
 * browser tab, LOGIN_PASSWORD_V5 from the app's form).
 */
enum class LoginMethod {
    LOGIN_PASSWORD_V4,
    SUBSCRIBER_NUMBER_V4,
    LOGIN_PASSWORD_V5,
    OAUTH2_V5
}
