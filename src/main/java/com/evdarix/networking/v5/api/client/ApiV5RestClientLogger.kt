/*
 * Routes each Ok2Curl log message to the app logger at verbose level.
 */
package com.evdarix.networking.v5.api.client

import com.evdarix.lib.mlkc.utilities.logger.Log
import com.moczul.ok2curl.logger.Logger

internal class ApiV5RestClientLogger : Logger {
    override fun log(message: String) {
        Log.v("Ok2Curl", message)
    }
}
