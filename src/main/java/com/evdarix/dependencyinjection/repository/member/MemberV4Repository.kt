/*
 * Keeps the connected member in step with the server through IMemberStore, blocking on each Rx
 * call so every public method finishes its work before returning. Each method reports through the
 * optional completion, passing Result.failure for any caught exception, so with a null completion
 * errors are dropped silently. refreshMember re-authenticates with the stored login and decrypted
 * password once refreshAt is due and stamps the update time on success. It turns three specific
 * server error codes into a logout, whose result then decides the refresh outcome.
 */
package com.evdarix.dependencyinjection.repository.member

import com.evdarix.dependencyinjection.DIModule
import com.evdarix.dependencyinjection.repository.remoteV4.RemoteV4Repository
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.dependencies.managers.device.IDateManager
import com.evdarix.lib.mlkc.dependencies.repository.member.IMemberRepository
import com.evdarix.lib.mlkc.dependencies.stores.member.IMemberStore
import com.evdarix.lib.mlkc.model.KCMember
import com.evdarix.networking.v4.configuration.IApiV4Configuration
import com.evdarix.networking.v4.model.dto.base.NetworkErrorResponseV4
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableSource
import io.reactivex.Single

class MemberV4Repository(
    val apiConfiguration: IApiV4Configuration,
    val dependencies: DIModule,
    val kcContext: KCContext,
    val memberStore: IMemberStore,
    val dateManager: IDateManager
) : IMemberRepository {

    override fun invalidate(completion: ((Result<Unit>) -> Unit)?) {
        try {
            memberStore.deleteLastUpdateAt()
            completion?.invoke(Result.success(Unit))
        } catch (e: Exception) {
            completion?.invoke(Result.failure(e))
        }
    }

    override fun logout(completion: ((Result<Unit>) -> Unit)?) {
        try {
            memberStore.deleteConnectedMember().blockingAwait()
            // Contents are refreshed only after the delete has completed; a failed delete skips
            // the refresh and reports failure.
            kcContext.refreshInvalidatedContents()

            completion?.invoke(Result.success(Unit))
        } catch (e: Exception) {
            completion?.invoke(Result.failure(e))
        }
    }

    override fun refreshMember(completion: ((Result<Unit>) -> Unit)?) {
        try {

            memberStore.refreshAt.let { refreshAt ->
                if (!dateManager.isAfterCurrentDate(refreshAt)) {

                    // map yields the authentication Single without subscribing it, and
                    // flatMapCompletable subscribes it, so the request runs here inside
                    // blockingAwait.
                    memberStore.connectedMember
                        .map { authenticateWithMember(it) }
                        .flatMapCompletable { updateLastUpdateAndComplete(it) }
                        .onErrorResumeNext { handleRefreshError(it) }
                        .blockingAwait()

                }
            }

            completion?.invoke(Result.success(Unit))
        } catch (e: Exception) {
            completion?.invoke(Result.failure(e))
        }
    }

    override fun setAuthenticatedMember(member: KCMember?, completion: ((Result<Unit>) -> Unit)?) {
        try {

            (member?.let {
                memberStore.saveConnectedMember(it)
            } ?: memberStore.deleteConnectedMember())
                .blockingAwait()

            completion?.invoke(Result.success(Unit))
        } catch (e: Exception) {
            completion?.invoke(Result.failure(e))
        }
    }

    private companion object {
        private fun MemberV4Repository.authenticateWithMember(
            member: KCMember
        ) = RemoteV4Repository.authenticateMember(
            apiConfiguration = apiConfiguration,
            login = member.login,
            password = member.decryptPassword(kcContext.androidContext),
            kcContext = kcContext
        )

        /**
         * Sends the re-authentication, then stamps the last update time once it succeeded.
         */
        private fun MemberV4Repository.updateLastUpdateAndComplete(it: Single<*>) : CompletableSource {
            return it.ignoreElement().doOnComplete { memberStore.updateLastUpdateAtToNow() }
        }

        private fun MemberV4Repository.handleRefreshError(throwable: Throwable): CompletableSource {
            // Only a NetworkErrorResponseV4 carrying one of the three listed codes forces a
            // logout; every other error becomes Completable.complete().
            return throwable.takeIf { it is NetworkErrorResponseV4 }
                ?.let { it as NetworkErrorResponseV4 }
                ?.let {
                    when (it.errorCode) {
                        -42211,
                        -42204,
                        -42203 -> {
                            // create defers the logout until blockingAwait subscribes, and a
                            // failed logout makes the refresh report failure.
                            return@handleRefreshError Completable.create { emitter ->
                                logoutWithEmitter(emitter)
                            }
                        }
                        else -> return@let null
                    }
                }
                ?: Completable.complete()
        }

        // Logs out, then completes or fails the emitter with the logout result
        private fun MemberV4Repository.logoutWithEmitter(emitter: CompletableEmitter) {
            this.logout { result -> completeFromLogout(emitter, result) }
        }

        private fun completeFromLogout(
            emitter: CompletableEmitter,
            result: Result<Unit>
        ) {
            // isFailure guarantees that exceptionOrNull is non-null.
            if (result.isFailure) emitter.onError(result.exceptionOrNull()!!)
            else emitter.onComplete()
        }
    }
}
