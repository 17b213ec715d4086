package com.evdarix.networking.v4

import com.evdarix.networking.v4.configuration.IApiV4Configuration
import com.evdarix.networking.v4.model.dto.auth.AuthV4Params

/**
 * The "auth" member of V4 params: basic auth and business mid of the kiosk.
 */
fun createAuthParam(apiConfiguration: IApiV4Configuration): AuthV4Params =
    AuthV4Params(
        username = apiConfiguration.kioskBasicAuth,
        kioskBusinessMid = apiConfiguration.kioskBusinessMid
    )
