/*
 * Notifies listeners one after another, each after the previous one has finished. Each function
 * calls the listener at index with a continuation that recurses with index + 1. finalCallback runs
 * only after the last listener calls its continuation. A listener that never calls it stops the
 * chain there, and an empty list runs finalCallback at once.
 */
package com.evdarix.lib.mlkc.operations.standard

internal fun KCUpdateDeviceIdFromGoogleAccountOperation.notifyWillStart(
        listeners: List<KCUpdateDeviceIdFromGoogleAccountOperationContextListener>,
        index: Int = 0,
        finalCallback: () -> Unit
) {

    // An index at or past the list size ends the chain; with two listeners, finalCallback runs on
    // the call with index 2.
    if (listeners.count() <= index) {
        finalCallback()
        return
    }

    listeners[index].contextWillStartUpdatingDeviceIdFromGoogleAccount(this, {
        notifyWillStart(listeners, index + 1, finalCallback)
    })
}

internal fun KCUpdateDeviceIdFromGoogleAccountOperation.notifyDidFinish(
        listeners: List<KCUpdateDeviceIdFromGoogleAccountOperationContextListener>,
        index: Int = 0,
        finalCallback: () -> Unit
) {

    if (listeners.count() <= index) {
        finalCallback()
        return
    }

    listeners[index].contextDidFinishUpdatingDeviceIdFromGoogleAccount(this, {
        notifyDidFinish(listeners, index + 1, finalCallback)
    })
}

internal fun KCUpdateDeviceIdFromGoogleAccountOperation.notifyDidFail(
        listeners: List<KCUpdateDeviceIdFromGoogleAccountOperationContextListener>,
        index: Int = 0,
        finalCallback: () -> Unit
) {

    if (listeners.count() <= index) {
        finalCallback()
        return
    }

    listeners[index].contextDidFailToUpdateDeviceIdFromGoogleAccount(this, {
        notifyDidFail(listeners, index + 1, finalCallback)
    })
}
