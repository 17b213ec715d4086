/*
 * Version 4 rights repository that picks one of three refresh paths from the stored refresh date
 * and the raw-rights setting. The three paths are a purely local recompile, a fetch of raw user
 * rights, or the inherited compiled-rights fetch. Every path hands its `Result` to the caller's
 * completion through a forwarding helper. The two fetch paths block on the remote call, so
 * `refreshRights` returns only after they finish.
 */
package com.evdarix.dependencyinjection.repository.rights

import com.evdarix.dependencyinjection.manager.KCRightManager
import com.evdarix.dependencyinjection.repository.remoteV4.RemoteV4Repository
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.dependencies.managers.device.IDateManager
import com.evdarix.lib.mlkc.dependencies.stores.rights.IRightsStore
import com.evdarix.lib.mlkc.operations.base.KCOperation
import com.evdarix.lib.mlkc.operations.base.KcOperationStatus
import com.evdarix.networking.IApiConfiguration
import com.evdarix.networking.v4.model.dto.rights.RightsV4Response

class RightsV4Repository(
    kcContext: KCContext,
    apiConfiguration: IApiConfiguration,
    rightsStore: IRightsStore,
    val dateManager: IDateManager,
) : BaseRightsRepository(kcContext = kcContext, apiConfiguration = apiConfiguration, rightsStore = rightsStore) {

    /**
     * The three forward helpers have the same body and pass the result to completion unchanged.
     */
    private fun forwardRawRightsResult(
        completion: ((Result<Unit>) -> Unit)?,
        result: Result<Unit>,
    ) {
        completion?.invoke(result)
    }

    private fun forwardCompiledRightsResult(
        completion: ((Result<Unit>) -> Unit)?,
        result: Result<Unit>,
    ) {
        completion?.invoke(result)
    }

    private fun forwardSyncResult(
        completion: ((Result<Unit>) -> Unit)?,
        result: Result<Unit>,
    ) {
        completion?.invoke(result)
    }

    /**
     * This path has no network call and no try block. It always reports success, so an exception
     * from compiling escapes `refreshRights` instead of reaching completion.
     */
    private fun compileRights(completion: ((Result<Unit>) -> Unit)?) {
        KCRightManager.compileRights()
        // `subscribe()` starts the event emission without waiting for it or observing its result.
        RemoteV4Repository.emitEvent(
            operation = KCOperation.COMPILE_RIGHTS,
            status = KcOperationStatus.SUCCEEDED
        ).subscribe()
        completion?.invoke(Result.success(Unit))
    }

    private fun fetchUserRights(completion: ((Result<Unit>) -> Unit)?) {
        try {
            val rights: List<RightsV4Response> = RemoteV4Repository.getUserRights(
                apiConfiguration = apiConfiguration,
                kcContext = kcContext
            ).blockingGet()

            // Here the timestamp is stamped before saving. If `saveResponseToDB` throws, the
            // last-update time is already moved forward while completion receives a failure.
            rightsStore.updateLastUpdateAtToNow()
            KCRightManager.saveResponseToDB(rights)
            // This emits the same `COMPILE_RIGHTS` success event as the local compile path,
            // although these rights were fetched raw.
            RemoteV4Repository.emitEvent(
                operation = KCOperation.COMPILE_RIGHTS,
                status = KcOperationStatus.SUCCEEDED
            ).subscribe()

            completion?.invoke(Result.success(Unit))
        } catch (exception: java.lang.Exception) {
            completion?.invoke(Result.failure(exception))
        }
    }

    override fun refreshRights(completion: ((Result<Unit>) -> Unit)?) {
        // `refreshAt` is read once and drives the choice below. A refresh date still in the future
        // leads to a local compile only.
        val refreshAt = rightsStore.getRefreshAt()

        when {
            // Refresh date not reached yet: only recompile the locally stored rights
            dateManager.isAfterCurrentDate(refreshAt) -> compileRights { result ->
                forwardSyncResult(completion, result)
            }

            // The date check comes first, so the raw-rights setting matters only once the refresh
            // date has passed. With the setting off, the inherited compiled fetch runs.
            kcContext.settings.isRawRightsEnabled -> fetchUserRights { result ->
                forwardRawRightsResult(completion, result)
            }

            else -> refreshCompiledRights { result ->
                forwardCompiledRightsResult(completion, result)
            }
        }
    }
}
