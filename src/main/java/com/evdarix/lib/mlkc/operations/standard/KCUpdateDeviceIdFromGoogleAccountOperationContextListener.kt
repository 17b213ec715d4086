package com.evdarix.lib.mlkc.operations.standard

import com.evdarix.lib.mlkc.context.KCContextListener

/**
 * Follows the device id update from a Google account. Each call hands a callback that the
 * listener must call to let the next listener, then the operation, go on.
 */
interface KCUpdateDeviceIdFromGoogleAccountOperationContextListener : KCContextListener {

    fun contextWillStartUpdatingDeviceIdFromGoogleAccount(
        operation: KCUpdateDeviceIdFromGoogleAccountOperation,
        callback: () -> Unit
    )

    fun contextDidFinishUpdatingDeviceIdFromGoogleAccount(
        operation: KCUpdateDeviceIdFromGoogleAccountOperation,
        callback: () -> Unit
    )

    fun contextDidFailToUpdateDeviceIdFromGoogleAccount(
        operation: KCUpdateDeviceIdFromGoogleAccountOperation,
        callback: () -> Unit
    )
}
