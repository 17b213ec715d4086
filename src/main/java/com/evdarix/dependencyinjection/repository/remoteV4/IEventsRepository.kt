package com.evdarix.dependencyinjection.repository.remoteV4

import com.evdarix.lib.mlkc.operations.base.KCOperation
import com.evdarix.lib.mlkc.operations.base.KcOperationStatus
import io.reactivex.Completable

/**
 * Tells the app's listeners how an operation goes.
 */
interface IEventsRepository {
    fun emitEvent(operation: KCOperation, status: KcOperationStatus): Completable

    /** A FAILED event carrying the error. */
    fun emitError(operation: KCOperation, throwable: Throwable): Completable
}
