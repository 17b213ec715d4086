/*
 * Abstract base for the rights repositories: it holds the context, API configuration and rights
 * store that subclasses share, and implements the `IRightsRepository` operations common to every
 * version. `invalidate` clears both stored timestamps. `refreshCompiledRights` fetches compiled
 * title rights from the V4 remote, saves them and stamps the last-update time. Both run
 * synchronously and report through an optional completion, turning any exception into a failure
 * `Result`.
 */
package com.evdarix.dependencyinjection.repository.rights

import com.evdarix.dependencyinjection.manager.KCRightManager
import com.evdarix.dependencyinjection.repository.remoteV4.RemoteV4Repository
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.dependencies.repository.rights.IRightsRepository
import com.evdarix.lib.mlkc.dependencies.stores.rights.IRightsStore
import com.evdarix.networking.IApiConfiguration
import com.evdarix.networking.v4.model.dto.title.TitleV4Response

abstract class BaseRightsRepository(
    val kcContext: KCContext,
    val apiConfiguration: IApiConfiguration,
    val rightsStore: IRightsStore
) : IRightsRepository {

    /**
     * If `deleteLastUpdateAt` throws, `deleteLastSyncAt` is not attempted. When completion is
     * null, the outcome, including any exception, is dropped.
     */
    override fun invalidate(completion: ((Result<Unit>) -> Unit)?) {
        try {
            rightsStore.deleteLastUpdateAt()
            rightsStore.deleteLastSyncAt()
            completion?.invoke(Result.success(Unit))
        } catch (exception: Exception) {
            completion?.invoke(Result.failure(exception))
        }
    }

    override fun refreshCompiledRights(completion: ((Result<Unit>) -> Unit)?) {
        try {
            // `blockingGet` holds the calling thread until the remote call ends and rethrows a
            // stream error as an exception, which the catch below receives.
            val titleRights: List<TitleV4Response> = RemoteV4Repository
                .getCompiledRights(
                    apiConfiguration = apiConfiguration,
                    kcContext = kcContext
                )
                .blockingGet()

            KCRightManager.saveCompiledResponseToDB(titleRights)
            // The timestamp is stamped only after the save succeeds, so a failed fetch or save
            // keeps the previous last-update time.
            rightsStore.updateLastUpdateAtToNow()

            completion?.invoke(Result.success(Unit))
        } catch (exception: Exception) {
            completion?.invoke(Result.failure(exception))
        }
    }
}
