package com.evdarix.dependencyinjection.model

import com.evdarix.lib.mlkc.operations.base.KCOperation
import com.evdarix.lib.mlkc.operations.base.KcOperationStatus

/**
 * A step of an operation (started, succeeded or failed), posted on DIModule.operationStatusSubject.
 */
data class EventOperation(val operation: KCOperation, val status: KcOperationStatus)
