/*
 * Checks whether a member's login is still valid and logs the member out, using RxJava. For
 * OAUTH2_V5, isMemberConnectionValid compares a token lookup with a connected-member lookup, and
 * every other login method is reported valid. logout runs a fixed chain of steps between a STARTED
 * event and a SUCCEEDED event, and if any step fails it emits an error event and rethrows.
 * observeOnAutoLogout waits until the connection is invalid or logoutObservable emits true, logs
 * out, pauses, and starts waiting again.
 */
package com.evdarix.dependencyinjection.repository

import com.evdarix.dependencyinjection.repository.remoteV4.IEventsRepository
import com.evdarix.lib.mlkc.dependencies.repository.ILoginRepository
import com.evdarix.lib.mlkc.dependencies.repository.member.IMemberRepository
import com.evdarix.lib.mlkc.dependencies.repository.rights.IRightsRepository
import com.evdarix.lib.mlkc.dependencies.stores.member.IMemberStore
import com.evdarix.lib.mlkc.model.KCMember
import com.evdarix.lib.mlkc.model.authentication.IAuthConfiguration
import com.evdarix.lib.mlkc.model.authentication.LoginMethod
import com.evdarix.lib.mlkc.operations.base.KCOperation
import com.evdarix.lib.mlkc.operations.base.KcOperationStatus
import com.evdarix.networking.v5.model.dao.auth.TokenCredentials
import com.evdarix.networking.v5.store.ICredentialsStore
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import evdarix.milibrisreader.clearRights
import java.util.concurrent.TimeUnit

class LoginRepository(
    val logoutObservable: Observable<Boolean>,
    val authConfiguration: IAuthConfiguration,
    val credentialsStore: ICredentialsStore,
    val memberStore: IMemberStore,
    val eventsRepository: IEventsRepository,
    val memberRepository: IMemberRepository,
    val rightsRepository: IRightsRepository
) : ILoginRepository {

    /**
     * Pause in milliseconds after each logout cycle before observeOnAutoLogout listens again.
     */
    val logoutDispatchIntervalInMs = 1000L
    val TAG = this::class.java.simpleName

    private fun hasAccessToken(it: TokenCredentials): Boolean = it.accessToken.isNotEmpty()
    private fun isConnectedMember(member: KCMember): Boolean = true
    private fun bothResultsMatch(it: List<Boolean>): Boolean = it[0] == it[1]

    /**
     * An empty lookup counts as false. concatWith queries credentials first, then the member, and
     * toList yields [credentials, member], e.g. a non-empty token and a present member give [true,
     * true], so the result is true, while a missing token gives [false, true], so the result is
     * false.
     */
    private fun checkConnectionValidity(): Single<Boolean> {
        val credentialsTask: Single<Boolean> = credentialsStore.getTokenCredentialsForMember()
            .map(this::hasAccessToken).toSingle(false)
        val memberTask: Single<Boolean> = memberStore.getConnectedMember()
            .map(this::isConnectedMember).toSingle(false)

        return credentialsTask.concatWith(memberTask).toList()
            .map(this::bothResultsMatch)
    }


    override fun isMemberConnectionValid(): Single<Boolean> {
        return when (authConfiguration.getLoginMethod()) {
            // defer queries the stores on each subscription instead of once, when this method is
            // called.
            LoginMethod.OAUTH2_V5 -> Single.defer(this::checkConnectionValidity)
            else -> Single.just(true)
        }
    }

    // logout the current member
    override fun logout(): Completable {
        val operation = KCOperation.LOGOUT_MEMBER
        // Adapts the callback API to a Completable, and a failure's exception becomes the error.
        val memberLogoutTask = Completable.create { emitter ->
            memberRepository.logout { result ->
                when {
                    result.isFailure -> emitter.onError(result.exceptionOrNull()!!)
                    else -> emitter.onComplete()
                }
            }
        }
        // Only the two V5 login methods delete stored credentials; the other methods skip this
        // step.
        val removeTokenCredentials = when (authConfiguration.getLoginMethod()) {
            LoginMethod.OAUTH2_V5, LoginMethod.LOGIN_PASSWORD_V5 ->
                credentialsStore.deleteCredentialsForMember()
            else -> Completable.complete()
        }

        // andThen runs each step only after the previous one completes and stops at the first
        // error, so rights are cleared before they are refreshed.
        return eventsRepository.emitEvent(operation, KcOperationStatus.STARTED)
            .andThen(memberLogoutTask)
            .andThen(removeTokenCredentials)
            .andThen(Completable.fromAction { clearRights(rightsRepository) })
            .andThen(Completable.create { emitter ->
                rightsRepository.refreshRights { result ->
                    when {
                        result.isFailure -> emitter.onError(result.exceptionOrNull()!!)
                        else -> emitter.onComplete()
                    }
                }
            })
            .andThen(eventsRepository.emitEvent(operation, KcOperationStatus.SUCCEEDED))
            .onErrorResumeNext { it ->
                eventsRepository.emitError(KCOperation.LOGOUT_MEMBER, it)
                    .andThen(Completable.error(it))
            }
    }

    // Logout the current member on the first logout request,
    // or right away if the current connection is not valid
    fun logoutOnFirstRequest(): Completable {
        val isConnectionValid = isMemberConnectionValid()
        // The negated validity comes first. An invalid connection emits true and triggers logout
        // at once, while a valid one emits false, which is filtered out, so the next true from
        // logoutObservable triggers logout. If logoutObservable completes with no true, no logout
        // runs.
        val logoutTask = logoutObservable
            .startWith(isConnectionValid.map { !it }.toObservable())
            .filter { it }.firstElement()
        return logoutTask.flatMapCompletable { logout() }
    }

    // Keep listening for logout requests, logging out each time one arrives
    override fun observeOnAutoLogout(): Completable {
        // delayError set to true also delays failures. onErrorComplete turns a failed logout into
        // completion, so repeat keeps resubscribing, and each cycle checks validity again.
        return logoutOnFirstRequest()
            .delay(logoutDispatchIntervalInMs, TimeUnit.MILLISECONDS, Schedulers.computation(), true)
            .onErrorComplete()
            .repeat()
    }
}
