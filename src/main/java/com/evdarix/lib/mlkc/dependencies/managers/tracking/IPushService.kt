package com.evdarix.lib.mlkc.dependencies.managers.tracking

/** A service that receives push messages and push tokens. */
interface IPushService {
    /** True when the message was for this service and it handled it. */
    fun onMessageReceived(message: Any): Boolean
    fun onNewToken(token: String)
}
