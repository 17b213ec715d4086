/*
 * Version 5 rights repository built on RxJava. Using the stored sync and refresh times, it either
 * synchronizes rights on the server and then re-fetches, only re-fetches, or does nothing. A
 * re-fetch loads member and device rights with `zip` and replaces the stored rights with their
 * concatenation. It then publishes a `COMPILE_RIGHTS` success or failure event on
 * `operationStatusSubject`. `refreshRights` blocks until that `Completable` ends and maps the
 * outcome to a `Result`.
 */
package com.evdarix.dependencyinjection.repository.rights

import com.evdarix.dependencyinjection.model.EventOperation
import com.evdarix.dependencyinjection.utils.RightsUtils
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.dependencies.managers.device.IDateManager
import com.evdarix.lib.mlkc.dependencies.stores.member.IMemberStore
import com.evdarix.lib.mlkc.dependencies.stores.rights.IRightsStore
import com.evdarix.lib.mlkc.model.KCMember
import com.evdarix.lib.mlkc.model.KCRight
import com.evdarix.lib.mlkc.operations.base.KCOperation
import com.evdarix.lib.mlkc.operations.base.KcOperationStatus
import com.evdarix.networking.IApiConfiguration
import com.evdarix.networking.v5.api.service.RightsService
import com.evdarix.networking.v5.model.dto.TokenType
import com.evdarix.networking.v5.model.dto.rights.RightResponse
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject

class RightsV5Repository(
    kcContext: KCContext,
    apiConfiguration: IApiConfiguration,
    val rightsService: RightsService,
    rightsStore: IRightsStore,
    val memberStore: IMemberStore,
    val dateManager: IDateManager,
    val operationStatusSubject: PublishSubject<EventOperation>,
) : BaseRightsRepository(kcContext = kcContext, apiConfiguration = apiConfiguration, rightsStore = rightsStore) {

    /**
     * With a member, that member's `mid` is passed to `toDaoList`. Without one, as for device
     * rights, the no-argument form is used.
     */
    fun convertRightsFromApiToStore(
        rightsFromApi: List<RightResponse>,
        member: KCMember? = null
    ): List<KCRight> = member
        ?.let { kcMember -> with(RightsUtils) { rightsFromApi.toDaoList(kcMember.mid) } }
        ?: with(RightsUtils) { rightsFromApi.toDaoList() }

    fun getRightsForDevice(): Single<List<KCRight>> = rightsService
        .getRights(TokenType.DEVICE)
        .map { response -> convertRightsFromApiToStore(response.rights) }

    /**
     * `getConnectedMember` is a `Maybe`. When nobody is connected, `switchIfEmpty` yields an empty
     * list, so the `zip` below still gets a value instead of completing empty.
     */
    fun getRightsForMember(): Single<List<KCRight>> = memberStore
        .getConnectedMember()
        .flatMap { member ->
            rightsService
                .getRights(TokenType.MEMBER)
                .map { response -> convertRightsFromApiToStore(response.rights, member) }
                .toMaybe()
        }
        .switchIfEmpty(Single.just(listOf()))

    /**
     * `blockingAwait` rethrows the `Completable`'s error, which is then passed to completion as a
     * failure.
     */
    override fun refreshRights(completion: ((Result<Unit>) -> Unit)?) {
        try {
            refreshRightsProcess().blockingAwait()
            completion?.invoke(Result.success(Unit))
        } catch (exception: Exception) {
            completion?.invoke(Result.failure(exception))
        }
    }

    /**
     * The member list comes first, then the device list. For example, 3 member rights and 2 device
     * rights reset the store with 5 entries. If either request fails, the `zip` fails and nothing
     * is stored.
     */
    fun refreshRightsFromApi(): Completable = Single
        .zip(getRightsForMember(), getRightsForDevice()) { rightsForMember, rightsForDevice ->
            rightsForMember + rightsForDevice
        }
        .flatMapCompletable { rightsStore.resetRights(rights = it) }
        .doOnComplete {
            // The success event fires only after `resetRights` has completed.
            operationStatusSubject.onNext(
                EventOperation(
                    operation = KCOperation.COMPILE_RIGHTS,
                    status = KcOperationStatus.SUCCEEDED
                )
            )
        }
        .doOnError {
            // This also fires for request or `zip` errors. The error still propagates to the
            // subscriber afterwards.
            operationStatusSubject.onNext(
                EventOperation(
                    operation = KCOperation.COMPILE_RIGHTS,
                    status = KcOperationStatus.FAILED
                )
            )
        }

    /**
     * `defer` reads both timestamps at subscription time, so each subscription acts on the values
     * stored at that moment.
     */
    fun refreshRightsProcess(): Completable = Completable.defer {
        val syncAt = rightsStore.getSyncAt()
        val refreshAt = rightsStore.getRefreshAt()

        when {
            // A sync time that is not in the future takes priority over the refresh check. The
            // last-sync time is stamped only after both the synchronization and the re-fetch
            // succeed.
            !dateManager.isAfterCurrentDate(syncAt) -> synchronizeRights()
                .andThen(refreshRightsFromApi())
                .doOnComplete { rightsStore.updateLastSyncAtToNow() }

            // When neither time has been reached, the process completes at once without touching
            // the network.
            !dateManager.isAfterCurrentDate(refreshAt) -> refreshRightsFromApi()
            else                                       -> Completable.complete()
        }
    }

    // An empty connected member means nobody is logged in, so there is nothing to synchronize
    fun synchronizeRights(): Completable = memberStore.getConnectedMember()
        .isEmpty()
        .flatMapCompletable { isNotConnected ->
            when {
                // `isEmpty()` emits true when the `Maybe` completes with no member.
                isNotConnected -> Completable.complete()
                else           -> rightsService.synchronizeRights()
            }
        }
}
