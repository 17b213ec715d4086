/*
 * Lifecycle stages of an operation: started, then succeeded or failed.
 */
package com.evdarix.lib.mlkc.operations.base

enum class KcOperationStatus {
    STARTED,
    SUCCEEDED,
    FAILED
}
