/*
 * Keeps the stored connected member in step with the server. refreshMember() lets concurrent
 * callers share one run of refreshMemberProcess(), which defers to runRefreshProcess() to pick a
 * synchronize-then-fetch, a fetch alone or nothing, based on the stored member and its syncAt and
 * refreshAt times. Fetched users are converted and saved through memberStore. Errors inside a run
 * are dropped after a 501 stamps a stored time. The Result-callback methods block the calling
 * thread.
 */
package com.evdarix.dependencyinjection.repository.member

import com.evdarix.lib.mlkc.dependencies.managers.device.IDateManager
import com.evdarix.lib.mlkc.dependencies.repository.member.IMemberRepository
import com.evdarix.lib.mlkc.dependencies.stores.member.IMemberStore
import com.evdarix.lib.mlkc.model.KCMember
import com.evdarix.networking.v5.api.service.MemberService
import com.evdarix.networking.v5.model.dto.user.UserInformationResponse
import io.reactivex.Completable
import retrofit2.HttpException

class MemberV5Repository(
    val dateManager: IDateManager,
    val memberService: MemberService,
    val memberStore: IMemberStore
) : IMemberRepository {

    /**
     * Guarded by this object's monitor in both refreshMember() and clearPendingRefresh().
     */
    private var pendingRefresh: Completable? = null
    /**
     * Copies only id and extra; any other field of the response is dropped.
     */
    fun convertMemberFromApiToStore(memberFromApi: UserInformationResponse): KCMember {
        val member = KCMember()
        member.mid = memberFromApi.id
        member.rawInfo = memberFromApi.extra
        return member
    }

    private fun saveMemberFromApi(memberFromApi: UserInformationResponse): Completable {
        val member = convertMemberFromApiToStore(memberFromApi)
        return memberStore.saveConnectedMember(member)
    }

    private fun runRefreshProcess(): Completable {
        val syncAt = memberStore.syncAt
        val refreshAt = memberStore.refreshAt

        // blockingGet() waits on the calling thread; with no stored member a full synchronize runs
        // whatever the stored times say.
        return if (memberStore.connectedMember.blockingGet() == null) {
            memberService.synchronizeUser()
                .andThen(refreshMemberFromApi())
                .doOnComplete {
                    memberStore.updateLastSyncAtToNow()
                }
                .doOnError { handleFirstSyncError(it) }
                .onErrorComplete()
        } else if (!dateManager.isAfterCurrentDate(syncAt)) {
            // Taken with a stored member once the date manager reports syncAt as not after now;
            // refreshAt is checked only when this does not hold.
            memberService.synchronizeUser()
                .andThen(refreshMemberFromApi())
                .doOnComplete {
                    memberStore.updateLastSyncAtToNow()
                }
                .doOnError { handleSyncError(it) }
                .onErrorComplete()
        } else if (!dateManager.isAfterCurrentDate(refreshAt)) {
            refreshMemberFromApi()
                .doOnError { handleRefreshError(it) }
                .onErrorComplete()
        } else {
            Completable.complete()
        }
    }

    /**
     * Only an HTTP 501 touches the store; any other error changes no stored time.
     */
    private fun handleFirstSyncError(e: Throwable) {
        if (e is HttpException && e.code() == 501) {
            memberStore.updateLastUpdateAtToNow()
        }
    }

    private fun handleSyncError(e: Throwable) {
        if (e is HttpException && e.code() == 501) {
            memberStore.updateLastSyncAtToNow()
        }
    }

    private fun handleRefreshError(e: Throwable) {
        if (e is HttpException && e.code() == 501) {
            memberStore.updateLastUpdateAtToNow()
        }
    }

    override fun invalidate(completion: ((Result<Unit>) -> Unit)?) {
        // If the first delete throws, the second is skipped and the failure goes to the callback.
        try {
            memberStore.deleteLastUpdateAt()
            memberStore.deleteLastSyncAt()
            completion?.invoke(Result.success(Unit))
        } catch (e: Exception) {
            completion?.invoke(Result.failure(e))
        }
    }

    override fun logout(completion: ((Result<Unit>) -> Unit)?) {
        setAuthenticatedMember(null, completion)
    }

    override fun refreshMember(completion: ((Result<Unit>) -> Unit)?) {
        try {
            // Callers arriving while a run is pending get the same Completable, so the server
            // calls run once for all of them.
            val refresh = synchronized(this) {
                if (pendingRefresh == null) {
                    // lateinit lets the terminate and dispose hooks refer to the very instance
                    // stored in pendingRefresh, which clearPendingRefresh() compares by identity.
                    lateinit var shared: Completable
                    shared = refreshMemberProcess()
                        .toObservable<Unit>()
                        .share()
                        .ignoreElements()
                        .doOnTerminate { clearPendingRefresh(shared) }
                        .doOnDispose { clearPendingRefresh(shared) }
                    pendingRefresh = shared
                }
                pendingRefresh!!
            }
            // An error rethrown here reaches the catch below.
            refresh.blockingAwait()
            completion?.invoke(Result.success(Unit))
        } catch (e: Exception) {
            completion?.invoke(Result.failure(e))
        }
    }

    @Synchronized
    private fun clearPendingRefresh(refresh: Completable) {
        // Identity check, so a stale hook cannot clear a newer pending refresh.
        if (pendingRefresh === refresh) pendingRefresh = null
    }

    fun refreshMemberFromApi(): Completable {
        return memberService.getUserInformation()
            .flatMapCompletable { memberFromApi -> saveMemberFromApi(memberFromApi) }
    }

    fun refreshMemberProcess(): Completable {
        return Completable.defer { runRefreshProcess() }
    }

    override fun setAuthenticatedMember(member: KCMember?, completion: ((Result<Unit>) -> Unit)?) {
        try {
            // A null member, as passed by logout(), deletes the stored member instead of saving
            // one.
            val action = member?.let { memberStore.saveConnectedMember(it) } ?: memberStore.deleteConnectedMember()
            action.blockingAwait()
            completion?.invoke(Result.success(Unit))
        } catch (e: Exception) {
            completion?.invoke(Result.failure(e))
        }
    }
}
