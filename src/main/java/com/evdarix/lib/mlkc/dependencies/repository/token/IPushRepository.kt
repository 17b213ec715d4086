package com.evdarix.lib.mlkc.dependencies.repository.token

import com.evdarix.lib.mlkc.dependencies.repository.IRepository

/**
 * Registers the device's push token with the server.
 */
interface IPushRepository : IRepository {
    fun sendPushToken(sandbox: Boolean, token: String)
}
